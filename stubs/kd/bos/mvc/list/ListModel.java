// Stand-in for the platform's model of a list: knows whether every row is selected.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.IFormPlugin;

public class ListModel extends AbstractFormDataModel {
    private final ListView view;

    public ListModel(ListView view, List<IFormPlugin> plugins) {
        super(view, view.getFormShowParameter().getFormId(), plugins);
        this.view = view;
    }

    public boolean isSelectedAllRows() {
        return !view.getRows().isEmpty() && view.getSelectedRows().size() == view.getRows().size();
    }
}
