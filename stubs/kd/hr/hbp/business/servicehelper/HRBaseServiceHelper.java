// Stand-in for the HR layer's entity service: reads and writes one entity's rows in the stand-in store through the data helpers.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * query/queryOne/load* give whole objects (a superset of the selected fields), queryOriginal* flat
 * rows of the selected names. A one-row read takes a primary key, a QFilter or a QFilter[].
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** The row with that id, or null. */
    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    /** The row with that id, or the first that passes the filter(s); null if none. */
    public DynamicObject queryOne(String selectFields, Object pkOrFilters) {
        DynamicObject[] rows = query(selectFields, filters(pkOrFilters));
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /** Ordered by "field [asc|desc], ..." (none: store order). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBys);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    /** The rows with those ids that exist, in the order of the ids. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return BusinessDataServiceHelper.loadFromCache(pks, entityName).values().toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pkOrFilters) {
        return queryOriginalOne(selectFields, filters(pkOrFilters), null);
    }

    /** The first flat row in that order, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, 1).stream().findFirst().orElse(null);
    }

    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public int count(QFilter[] filters) {
        return query(null, filters, null).length;
    }

    /** Stores the objects (new ones get ids) and returns them. */
    public Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public Object saveOne(DynamicObject dataEntity) {
        return save(new DynamicObject[]{dataEntity})[0];
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }

    private static QFilter[] filters(Object pkOrFilters) {
        if (pkOrFilters instanceof QFilter[]) {
            return (QFilter[]) pkOrFilters;
        }
        if (pkOrFilters instanceof QFilter) {
            return new QFilter[]{(QFilter) pkOrFilters};
        }
        return new QFilter[]{new QFilter("id", "=", pkOrFilters)};
    }
}
