// Stand-in for the platform's helper that takes and frees data locks, through the data mutex.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private MutexHelper() {
    }

    /** Takes the lock; false (with a reason in msg) when another holder has it. */
    public static boolean require(MutexLockInfo lockInfo, StringBuilder msg) {
        boolean ok = DataMutex.create().require(lockInfo);
        if (!ok) {
            msg.append("The data is locked by another user.");
        }
        return ok;
    }

    public static void release(String entityNumber, String operationKey, String dataObjId) {
        DataMutex.create().release(dataObjId, entityNumber, operationKey);
    }
}
