// Stand-in for the platform's show parameter of a list form: its entity, filters and selection mode.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private Object selectedRow;
    private String permItem;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    @Override
    protected String details() {
        String filters = listFilterParameter.all().isEmpty() && treeFilterParameter.all().isEmpty() ? ""
            : " filter=" + listFilterParameter + (treeFilterParameter.all().isEmpty() ? "" : " tree=" + treeFilterParameter);
        return (billFormId == null ? "" : " list of " + billFormId) + filters
            + (lookUp ? " lookup" + (multiSelect ? " multi" : " single") : "")
            + (selectedRow == null ? "" : " selected=" + selectedRow);
    }
}
