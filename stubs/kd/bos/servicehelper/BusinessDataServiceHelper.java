// Stand-in for the platform's business data service: loads whole objects from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Loaded objects are copies: whole rows (a superset of the selected properties), references read from the store. */
public class BusinessDataServiceHelper {
    /** A new object of the entity, its id 0. */
    public static DynamicObject newDynamicObject(String entityNumber) {
        DynamicObject obj = new DynamicObject(Store.type(entityNumber));
        obj.set("id", 0L);
        obj.getDataEntityState().clear();
        return obj;
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.load(entityNumber, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The rows of those ids that exist, in the order of the ids. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    /** The row of that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Store.row(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return Store.row(entityNumber, pk);
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entityNumber, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return Store.row(entityNumber, pk);
    }

    /** The rows of those ids that exist, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.row(entityNumber, pk);
            if (row != null) {
                map.put(row.getPkValue(), row);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : Store.load(entityNumber, filters, null)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
