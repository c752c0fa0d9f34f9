// Stand-in for the platform's database access: its id generator hands out the store's increasing ids.
package kd.bos.db;

import kd.bos.standin.Store;

public class DB {
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
