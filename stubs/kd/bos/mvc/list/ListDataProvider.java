// Stand-in for the platform's data provider of a list: the store's rows of the list's entity, filtered and ordered.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private ListView view;

    public void setListView(ListView view) {
        this.view = view;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> filters = view.filters();
        List<DynamicObject> rows = Store.load(view.getBillFormId(), filters.toArray(new QFilter[0]), view.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && i - start < limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** The fields the list queries: its columns'. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        view.getColumns().forEach(c -> fields.add(new ListField(c.getListFieldKey())));
        return fields;
    }
}
