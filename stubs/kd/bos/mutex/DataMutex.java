// Stand-in for the platform's data locks: one lock per entity and object, held by the user who took it.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.standin.Store;

public class DataMutex implements Closeable {
    /**
     * Locks live only in this process's memory and are cleared on each Store reset, unlike the
     * platform's data locks, which other sessions and servers see too.
     */
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    static {
        Store.onReset(LOCKS::clear);
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock; false when another user holds it. */
    public boolean require(MutexLockInfo info) {
        return require(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey());
    }

    /** The holder of the lock: userid, client, GLOBALSESSION, opkey; null when free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityNumber) {
        synchronized (LOCKS) {
            return LOCKS.get(entityNumber + "/" + dataObjId);
        }
    }

    public void release(String dataObjId, String entityNumber, String operationKey) {
        synchronized (LOCKS) {
            LOCKS.remove(entityNumber + "/" + dataObjId);
        }
    }

    /** Maps of dataObjId, entityKey, operationKey: the result by dataObjId. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> infos) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> m : infos) {
            String id = String.valueOf(m.get("dataObjId"));
            result.put(id, require(String.valueOf(m.get("entityKey")), id, String.valueOf(m.get("operationKey"))));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> infos) {
        for (Map<String, Object> m : infos) {
            release(String.valueOf(m.get("dataObjId")), String.valueOf(m.get("entityKey")), null);
        }
    }

    private static boolean require(String entityNumber, String dataObjId, String operationKey) {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (LOCKS) {
            Map<String, String> held = LOCKS.get(entityNumber + "/" + dataObjId);
            if (held != null) {
                return user.equals(held.get("userid"));
            }
            Map<String, String> lock = new HashMap<>();
            lock.put("userid", user);
            lock.put("client", "web");
            lock.put("GLOBALSESSION", RequestContext.get().getGlobalSessionId());
            lock.put("opkey", operationKey);
            LOCKS.put(entityNumber + "/" + dataObjId, lock);
            return true;
        }
    }

    @Override
    public void close() throws IOException {
    }
}
