// Stand-in for the platform's list event when the filter panel searches, with the filter built.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.list.ListFilterParameter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final ListFilterParameter filterParameter;

    public FilterContainerSearchClickArgs(Object source, ListFilterParameter filterParameter) {
        super(source);
        this.filterParameter = filterParameter;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }
}
