// Stand-in for the platform's list event where plug-ins change the filter panel's columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<CommonFilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<SchemeFilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<CommonFilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<SchemeFilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
