/*
 * Sorts the area field list by index ascending and shows each row's proptype text in the fieldprop
 * column.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * area show plugin to assess form
 */
public final class AreaFieldRegShowColumnList extends HRDataBaseList
{
    private static final String FIELD_PROP = "fieldprop";

    /**
     * set filter
     *
     * @param event event
     */
    @Override
    public void setFilter(SetFilterEvent event)
    {
        super.setFilter(event);
        // Without this ordering the rows would not follow the index order kept on the records.
        event.setOrderBy("index asc");
    }

    /**
     * package data
     *
     * @param event event
     */
    @Override
    public void packageData(PackageDataEvent event)
    {
        DynamicObject rowData = event.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        if (FIELD_PROP.equals(columnDesc.getFieldKey()))
        {
            // Only the fieldprop column is reformatted, using the row's proptype string; other
            // columns keep their normal value.
            event.setFormatValue(rowData.getString("proptype"));
        }
    }
}
