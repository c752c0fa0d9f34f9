// Stand-in for the platform's database id service: the store's increasing ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;
import kd.bos.standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }
}
