// Stand-in for the platform's operation column metadata of an entry: the operation items it shows.
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.form.ControlAp;

public class OperationColumnAp extends ControlAp {
    public void setOperationColItems(List<OperationColItem> items) {
        this.set("operationColItems", items);
    }
}
