// Stand-in for the platform's list control of a list form: its rows and selection are the list view's.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListView list() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public ListModel getListModel() {
        return (ListModel) list().getModel();
    }

    /** Every row the list shows, in order. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().allRows();
    }

    public void selectRows(int[] rows) {
        list().selectRowIndexes(rows);
    }

    /** The rows of the list whose primary keys are these, in their order. */
    public ListSelectedRowCollection sortListSelectedRowsByKeys(List<String> keys) {
        ListSelectedRowCollection sorted = new ListSelectedRowCollection();
        for (String key : keys) {
            list().allRows().stream().filter(r -> key.equals(String.valueOf(r.getPrimaryKeyValue())))
                .forEach(sorted::add);
        }
        return sorted;
    }
}
