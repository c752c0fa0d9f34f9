// Stand-in for the performance base services' function permission check of the current user.
package kd.opmc.pbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Whether the current user holds a permission item on an entity of an app. */
public class OpmcPermissionUtils {
    private OpmcPermissionUtils() {
    }

    public static boolean checkPermission(String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber,
                permItemId);
    }
}
