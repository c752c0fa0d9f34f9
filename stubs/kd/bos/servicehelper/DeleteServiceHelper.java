// Stand-in for the platform's delete service: removes rows from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    /** Deletes the rows that pass the filters; returns how many. */
    public static int delete(String entityNumber, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Store.load(entityNumber, filters, null)) {
            n += Store.delete(entityNumber, row.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
