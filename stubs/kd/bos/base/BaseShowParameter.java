// Stand-in for the platform's show parameter of a base-data or bill form: adds the primary key it opens.
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status set, else the one of the form's status. */
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    @Override
    protected String details() {
        return (pkId == null ? "" : " pk=" + pkId) + (billStatus == null ? "" : " " + billStatus);
    }
}
