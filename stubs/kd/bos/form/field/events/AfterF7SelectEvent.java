// Stand-in for the platform's after-F7 event: the field, the rows picked in the lookup list and the entry row.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, int currentRowIndex) {
        super(source);
        this.rows = rows;
        this.currentRowIndex = currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return this.rows;
    }

    /** The first row picked, or null when none was. */
    public ListSelectedRow getListSelectedRow() {
        return this.rows == null || this.rows.isEmpty() ? null : this.rows.get(0);
    }

    public int getCurrentRowIndex() {
        return this.currentRowIndex;
    }
}
