/*
 * Fills an activity's missing perf workflow and assess form from its execution scheme, then gives
 * the activity its own copy of the scheme's dynamic permission. The activities are only modified
 * here, not saved; the copied permission record is inserted through DynPermissionConfigService.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 考核活动的流程与流程权限
 */
public final class ActivityPermissionUtils {

    private ActivityPermissionUtils() {
    }

    /**
     * 活动未设置绩效流程、考核表时取执行计划的；并把执行计划的动态权限（没有时按预置规则生成）复制一份给活动
     */
    public static void setActivityAndCopyFlow(DynamicObject[] activities) {
        DynPermissionConfigService permissionService = new DynPermissionConfigService();
        for (DynamicObject activity : activities) {
            DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(activity.getLong("executescheme.id"),
                    "epa_executescheme");
            // Activities whose execution scheme cannot be loaded are left untouched.
            if (executeScheme == null) {
                continue;
            }
            if (activity.getLong("perfworkflow.id") == 0L) {
                activity.set("perfworkflow", executeScheme.get("perfworkflow"));
            }
            if (activity.getLong("assessform.id") == 0L) {
                activity.set("assessform", executeScheme.get("assessform"));
            }
            // Only the newest scheme permission, by createtime descending, is used. If none
            // exists, a preset config is built from the scheme instead.
            DynamicObject[] schemePermissions = BusinessDataServiceHelper.load(DynPermissionConfigService.ENTITY_DYNAMIC_PERMISSION,
                    "id", new QFilter[]{new QFilter("excutescheme", "=", executeScheme.getLong("id"))}, "createtime desc");
            DynamicPermissionConfigVO configVO = schemePermissions.length > 0
                    ? permissionService.getDynamicPermissions(schemePermissions[0].getLong("id"), null)
                    : PresetPermissionUtils.setDynamicPermissionConfigVO(executeScheme);
            if (configVO == null) {
                continue;
            }
            // The id is cleared, and the activity's number and name are put in, so that the copy
            // is inserted apart from the scheme's record. The permission id read after the insert
            // is used to load and link the copy.
            configVO.setPermissionId(null);
            configVO.setPermissionNumber(activity.getString("number"));
            configVO.setPermissionName(activity.getString("name"));
            permissionService.insertDynamicPermission(configVO);
            activity.set("dynamicpermission", BusinessDataServiceHelper.loadSingle(configVO.getPermissionId(),
                    DynPermissionConfigService.ENTITY_DYNAMIC_PERMISSION));
        }
    }
}
