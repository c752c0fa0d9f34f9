/*
 * Permission checks for the epa_assessobject form and the epa_assessobject_perffile form.
 * checkModifyCyclePermission shows an error notification when refused. The two NotMsg methods only
 * return the result and leave any message to the caller.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 【绩效考核】 【考核计划】
 */
public class AssessObjectPermissionUtils {

    /**
     * 【绩效考核】 【考核计划】 【评估对象管理，有单据】  【已加入评估对象】 页签的 【修改参与考核周期】权限
     * @param formView
     * @return
     */
    public static boolean checkModifyCyclePermission(IFormView formView) {
        // Returns false after the notification when the cycle-modify item is refused; the caller
        // decides what to stop.
        boolean permItemNEW = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject", "2XPMN4HKMLB9");
        String message = ResManager.loadKDString("没有“考核计划>评估对象管理>已加入评估对象”的“修改参与考核周期”权限，请联系管理员。",
                "AssessObjectPermissionUtils_0", "opmc-epa-formplugin");
        if (!permItemNEW) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 【绩效考核 》 考核计划】 ，是否有指标=新增权限，没有返回提示信息
     *
     * @return
     */
    public static boolean checkAddPermissionNotMsg() {
        return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject", "0=KX5+RHU1BB");
    }

    /**
     * 绩效考核 > 考核管理 > 我评估的 > 编辑
     * 是否有 评估对象表单 加入评估对象=编辑权限
     *
     * @return
     */
    public static boolean checkJoinInPermissionNotMsg() {
        // Checked against epa_assessobject_perffile rather than epa_assessobject, with its own
        // permission item.
        return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject_perffile", "2XPMO/UT+21Y");
    }

}
