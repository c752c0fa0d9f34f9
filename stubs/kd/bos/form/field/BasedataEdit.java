// Stand-in for the platform's base data (F7 lookup) field editor: keeps its filters and listeners, opens the lookup list through the view, sets the picked value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends FieldEdit {
    /** Custom parameter of the lookup list that names the field it was opened for. */
    public static final String F7_FIELD = "f7field";
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private ListShowParameter lookUp;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        this.beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        this.afterF7SelectListeners.add(listener);
    }

    public void setQFilter(QFilter filter) {
        this.qFilters.clear();
        if (filter != null) {
            this.qFilters.add(filter);
        }
        this.record("setQFilter", filter);
    }

    public void setQFilters(List<QFilter> filters) {
        this.qFilters.clear();
        this.qFilters.addAll(filters);
        this.record("setQFilters", filters);
    }

    /** A click on the lookup button of a header field. */
    public void click() {
        this.f7(-1);
    }

    /**
     * Opens the lookup list for the field (in entry row ROW, -1 for a header field): beforeF7Select
     * goes to the listeners, then, unless cancelled, the view shows the list with the field's
     * filters and those the listeners added. Returns the list's show parameter, null if cancelled.
     */
    public ListShowParameter f7(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(this instanceof MulBasedataEdit);
        parameter.setCustomParam(F7_FIELD, this.getKey());
        parameter.setBillFormId(baseEntity(this.getView().getModel().getProperty(this.getKey())));
        BeforeF7SelectEvent evt = this.fireBeforeF7Select(row, parameter);
        if (evt.isCancel()) {
            this.record("f7 cancelled");
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(this.qFilters);
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        this.lookUp = parameter;
        this.getView().showForm(parameter);
        return parameter;
    }

    /** beforeF7Select to the listeners, for entry row ROW (-1 for a header field) and the list's show parameter. */
    public BeforeF7SelectEvent fireBeforeF7Select(int row, ListShowParameter parameter) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, this.getView().getModel().getProperty(this.getKey()), row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(this.beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        return evt;
    }

    /** The lookup list closed with ROWS picked: the field takes them (setValue fires propertyChanged), then afterF7Select goes to the listeners. */
    public void fireAfterF7Select(ListSelectedRowCollection rows, int row) {
        Object[] ids = rows.getPrimaryKeyValues();
        IDataModel model = this.getView().getModel();
        Object value = ids.length == 0 ? null : this.reference(ids[0]);
        Object old = row < 0 ? model.getValue(this.getKey()) : model.getValue(this.getKey(), row);
        if (this instanceof MulBasedataEdit || old instanceof DynamicObjectCollection) {
            MulBasedataDynamicObjectCollection picked = new MulBasedataDynamicObjectCollection();
            for (Object id : ids) {
                DynamicObject item = new DynamicObject(new DynamicObjectType());
                item.set("fbasedataid", this.reference(id));
                item.set("fbasedataid_id", id);
                picked.add(item);
            }
            value = picked;
        }
        model.setValue(this.getKey(), value, row);
        for (AfterF7SelectListener listener : new ArrayList<>(this.afterF7SelectListeners)) {
            listener.afterF7Select(new AfterF7SelectEvent(this, rows, row));
        }
    }

    /** A picked row: the stored row of the entity the lookup listed, else an object holding only the id. */
    private DynamicObject reference(Object id) {
        String entity = this.lookUp == null ? null : this.lookUp.getBillFormId();
        DynamicObject row = entity == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (row == null) {
            row = new DynamicObject(entity == null ? new DynamicObjectType() : new DynamicObjectType(entity));
            row.set("id", id);
        }
        return row;
    }

    /** The entity a field refers to, when the model's property of it (or of its multi-select rows) names one. */
    private static String baseEntity(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            property = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
        }
        return property instanceof BasedataProp ? ((BasedataProp) property).getComplexType().getName() : null;
    }
}
