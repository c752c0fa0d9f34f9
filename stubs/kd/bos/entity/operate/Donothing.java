// Stand-in for the platform's operation that only reports (any key without its own operation); it knows a list's focused row.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;

public class Donothing extends DefaultEntityOperate {
    private ListSelectedRow listFocusRow;

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public ListSelectedRow getListFocusRow() {
        return this.listFocusRow;
    }

    /** Set by the list view that runs the operation. */
    public void setListFocusRow(ListSelectedRow row) {
        this.listFocusRow = row;
    }
}
