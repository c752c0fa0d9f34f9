// Stand-in for the HR export event before the rows to export are picked: their filters and order.
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;

public class BeforeQueryPrimaryKeysEventArgs {

    private final String extParams;

    private QFilter[] qFilters = new QFilter[0];

    private String orderby;

    public BeforeQueryPrimaryKeysEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
