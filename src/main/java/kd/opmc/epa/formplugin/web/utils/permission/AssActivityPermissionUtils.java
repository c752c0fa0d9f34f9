/*
 * Permission checks for the activity form epa_activity. Each asks OpmcPermissionUtils about one
 * fixed permission item; when it is refused, the method shows an error notification on the given
 * view and returns false.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class AssActivityPermissionUtils {

    /**
     * 【绩效考核 》 考核活动】 【新增】权限
     *
     * @param formView
     * @return
     */
    public static boolean checkNewPermission(IFormView formView) {
        // Only the return value reports the outcome: nothing here cancels an operation, so callers
        // must stop their own flow on false.
        boolean permItemNEW = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "47156aff000000ac");
        String message = ResManager.loadKDString("无“考核活动”的“新增”权限，请联系管理员。",
                "AssActivityPermissionUtils_0", "opmc-epa-formplugin");
        if (!permItemNEW) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 考核活动流程节点按钮的权限校验
     *
     * @param formView
     * @return
     */
    public static boolean checkActivityPerfWorkflowPermission(IFormView formView) {
        // Same pattern as the create check, with a different permission item and a message asking
        // the user to refresh because their data permission changed.
        boolean permitem = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "41QGVNN=M9PQ");
        String message = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。",
                "AssActivityPermissionUtils_1", "opmc-epa-formplugin");
        if (!permitem) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }
}
