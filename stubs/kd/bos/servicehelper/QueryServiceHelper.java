// Stand-in for the platform's query service: flat rows of the selected names from the store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Rows are flat: keys are the selected names as written ("org.id") or their alias ("org.name as orgname"). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return Store.query(entityNumber, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return Store.query(entityNumber, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return Store.query(entityNumber, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !Store.load(entityNumber, filters, null).isEmpty();
    }

    public static boolean exists(String entityNumber, Object pk) {
        return Store.exists(entityNumber, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new DataSet(Store.query(entityNumber, selectFields, filters, orderBy, -1));
    }
}
