/*
 * Decides whether the workflow form epa_perfworkflow may proceed in its current status, using one
 * permission item for new records and another for edits.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class CheckWorkFlowPermissionUtils {

    /**
     * 【绩效考核 》 考核工作流程】表，有新增权限，修改权限，可进入节点设置页签，没有新增权限，修改权限，不能进入节点设置页签
     *
     * @param formView
     * @param status
     * @return
     */
    public static boolean checkPermission(IFormView formView, OperationStatus status) {
        boolean permitemNew = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_perfworkflow", "47156aff000000ac");
        String message = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。",
                "CheckWorkFlowPermissionUtils_0", "opmc-epa-formplugin");

        // ADDNEW needs only the create item and EDIT needs only the modify item; any other status
        // returns true. Both refusals show the same message.
        if (OperationStatus.ADDNEW == status && !permitemNew) {
            formView.showErrorNotification(message);
            return false;
        }

        boolean permitemModify = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_perfworkflow", "4715a0df000000ac");
        if (OperationStatus.EDIT == status && !permitemModify) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;

    }
}
