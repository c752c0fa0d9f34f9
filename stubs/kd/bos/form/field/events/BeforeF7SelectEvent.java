// Stand-in for the platform's before-F7 (lookup list) event: the field, the row, the list's show parameter and the filters a listener adds; may be cancelled.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return this.property;
    }

    public int getRow() {
        return this.row;
    }

    public FormShowParameter getFormShowParameter() {
        return this.formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return this.customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        this.customQFilters.add(filter);
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
