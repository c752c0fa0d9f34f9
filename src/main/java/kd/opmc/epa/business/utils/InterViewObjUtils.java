/*
 * Checks whether the current user may process interviews and, when not, shows an error
 * notification on the given view.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 面谈对象工具
 */
public final class InterViewObjUtils {

    private InterViewObjUtils() {
    }

    /**
     * 面谈处理权限：面谈是考核活动执行过程的一个阶段，按“考核活动”的“执行过程管理”权限校验，没有时提示
     */
    public static boolean checkInterViewProcessPermission(IFormView view) {
        // Returns true as soon as the permission check passes; otherwise it shows the message and
        // returns false, so callers only need to stop on false.
        if (OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
            return true;
        }
        view.showErrorNotification(ResManager.loadKDString("无“面谈处理”权限，请联系管理员。", "InterViewObjUtils_0",
                "opmc-epa-business"));
        return false;
    }
}
