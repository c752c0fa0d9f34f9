// Stand-in for the platform's filter of a list: its filters and order.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filters.isEmpty() ? null : filters.get(filters.size() - 1);
    }

    /** Adds the filter to those set before (callers set several conditions one after another). */
    public void setFilter(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The filters and those set by setFilter together. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(filters);
        return all;
    }

    @Override
    public String toString() {
        return all() + (orderBy == null ? "" : " order by " + orderBy);
    }
}
