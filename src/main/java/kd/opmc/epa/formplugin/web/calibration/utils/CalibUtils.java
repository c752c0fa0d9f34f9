/*
 * Runs permission checks and record-lock checks for the calibration forms. Each permission method
 * follows the same path: it reads the current user from the request context, resolves the entity's
 * business app, and asks the permission service about one fixed permission item. It returns either
 * an empty string or a localized message with the form caption in placeholder {0}, so callers
 * treat a non-empty result as a denial. The lock methods read the lock held on a record's primary
 * key in the "process_netctrl" group of a given entity. Two of them also look up the lock holder's
 * name and show it on the given view. No state is kept between calls.
 */
package kd.opmc.epa.formplugin.web.calibration.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准工具类
 */
@SdkDeprecated
public class CalibUtils {

    // 流程管理
    private static String PERMITEM_PROCESS_MANAGE = "37LTQSOQE94P";
    // 组成员清单
    private static String PERMITEM_CALIBGRPMEMLIST_UPDATE = "4715a0df000000ac";   // update
    // 校准组——删除、变更处理人
    private static String PERMITEM_CALIBGROUP_DELETE = "4715e1f1000000ac";  // delete
    /**
     * Each item id goes unchanged to PermissionServiceHelper.checkPermission, together with the
     * entity number of the method that uses it, so an item only has meaning paired with that
     * entity.
     */
    private static String PERMITEM_CALIBGROUP_CHGHANDLER = "38B7ERJG=OP1";

    /**
     * Returns "" when the current user holds the process-management item on epa_calibactivity.
     * Otherwise it returns the localized message under key CalibUtils_0.
     */
    @SdkDeprecated
    public static String permCheck() {
        // 检查权限
        FormConfig config = FormMetadataCache.getFormConfig("epa_calibactivity");
        // The caption is taken in the user's locale, so the denial text names the form the way the
        // user sees it.
        String caption = config.getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        // The app id is resolved from the entity itself, so the check is scoped to that entity's
        // business app rather than to the page that calls it.
        String appId = DataValidateServiceHelper.getBizAppId("epa_calibactivity");
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_calibactivity", PERMITEM_PROCESS_MANAGE);
        if (!processManage) {
            // The caption fills placeholder {0}, and the resource key together with the project
            // name selects the translation.
            return ResManager.loadKDString("\u65e0{0}\u7684\u201c\u6267\u884c\u8fc7\u7a0b\u7ba1\u7406\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibUtils_0", "opmc-epa-formplugin", new Object[] {caption});
        }
        // An empty string, never null, signals that the permission is held, so callers should test
        // for emptiness.
        return "";
    }

    /**
     * 【校准组基本信息】-【校准员组成员列表】权限检查
     */
    public static String calibGrpMemListUpdatePermCheck() {
        // 检查权限
        FormConfig config = FormMetadataCache.getFormConfig("epa_calibgrpmemlist");
        String caption = config.getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = DataValidateServiceHelper.getBizAppId("epa_calibgrpmemlist");
        // Same flow as permCheck, but it checks the update item on epa_calibgrpmemlist and fails
        // with key CalibUtils_1.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_calibgrpmemlist", PERMITEM_CALIBGRPMEMLIST_UPDATE);
        if (!processManage) {
            return ResManager.loadKDString("\u65e0{0}\u7684\u201c\u4fee\u6539\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibUtils_1", "opmc-epa-formplugin", new Object[] {caption});
        }
        return "";
    }

    /**
     * 【校准组列表】-【删除】权限检查
     */
    public static String calibGroupDeletePermCheck() {
        // 检查权限
        FormConfig config = FormMetadataCache.getFormConfig("epa_calibgroup");
        String caption = config.getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = DataValidateServiceHelper.getBizAppId("epa_calibgroup");
        // Checks the delete item on epa_calibgroup, and a failure uses key CalibUtils_2.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_calibgroup", PERMITEM_CALIBGROUP_DELETE);
        if (!processManage) {
            return ResManager.loadKDString("\u65e0{0}\u7684\u201c\u5220\u9664\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibUtils_2", "opmc-epa-formplugin", new Object[] {caption});
        }
        return "";
    }

    /**
     * 【校准组基本信息】-【变更处理人】权限检查
     */
    public static String calibGroupChgHandlerPermCheck() {
        // 检查权限
        FormConfig config = FormMetadataCache.getFormConfig("epa_calibgroup");
        String caption = config.getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = DataValidateServiceHelper.getBizAppId("epa_calibgroup");
        // Shares the entity and app with the delete check but tests the change-handler item, so a
        // user can pass one check and fail the other. A failure uses key CalibUtils_3.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_calibgroup", PERMITEM_CALIBGROUP_CHGHANDLER);
        if (!processManage) {
            return ResManager.loadKDString("\u65e0{0}\u7684\u201c\u53d8\u66f4\u5904\u7406\u4eba\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibUtils_3", "opmc-epa-formplugin", new Object[] {caption});
        }
        return "";
    }

    /**
     * 检查选中的记录当前用户是否加锁（加锁的用户不是自己）
     */
    public static boolean checkMutexWithCurrentUser(Object focusRowPkId, String entityId) {
        DataMutex dataMutex = DataMutex.create();
        // Concatenation turns any key type into the lock id, for example Long 123 becomes "123",
        // and it must match the id used when the lock was taken.
        String lockId = focusRowPkId + "";
        // A null or empty map means nobody holds a lock on this record for the entity in the
        // "process_netctrl" group.
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", entityId);
        long currUserId = RequestContext.get().getCurrUserId();
        if (lockInfo != null && lockInfo.size() > 0) {
            // Compares the user id as a string with the lock's "userid" entry. The result is true
            // only when someone else holds the lock: if user 1001 holds it, 1001 gets false and
            // 2002 gets true.
            if (!HRStringUtils.equals(String.valueOf(currUserId), lockInfo.get("userid"))) {
                return true;
            }
        }
        // Also returned when there is no lock at all.
        return false;
    }

    /**
     * 检查选中的记录当前用户是否加锁（加锁的用户不是自己）
     */
    public static boolean checkMutexWithCurrentUser(IFormView view, Object focusRowPkId, String entityId) {
        // Same test as the two-argument overload, but it shows the lock holder's name on the view
        // before returning true, so callers only need to stop.
        DataMutex dataMutex = DataMutex.create();
        String lockId = focusRowPkId + "";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", entityId);
        long currUserId = RequestContext.get().getCurrUserId();
        if (lockInfo != null && lockInfo.size() > 0) {
            if (!HRStringUtils.equals(String.valueOf(currUserId), lockInfo.get("userid"))) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                // The stored user id is parsed as a long to load that user's record.
                long userId = Long.parseLong(lockInfo.get("userid"));
                // The cache map is keyed by the same boxed Long that is used in the get below.
                Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[] {userId}, dt);
                DynamicObject userObj = cacheUserObjs.get(userId);
                // The name stays empty when no user record is found, so the message still renders,
                // with an empty placeholder.
                String employeeName = "";
                if (userObj != null) {
                    employeeName = userObj.getString("name");
                }
                // Uses the same message key as checkMutexWithOutCurrentUser, with the holder's
                // name as {0}.
                String errMsg = ResManager.loadKDString("\u201c{0}\u201d\u6b63\u5728PC\u7aef\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002", "CalibActivityList_0", "opmc-epa-formplugin", new Object[] {employeeName});
                view.showErrorNotification(errMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查选中的记录是否已被任意用户加锁
     */
    public static boolean checkMutexWithOutCurrentUser(IFormView view, Object focusRowPkId, String entityId) {
        // Unlike checkMutexWithCurrentUser, any lock blocks here, including the current user's
        // own: the lock holder also gets true and the notification.
        DataMutex dataMutex = DataMutex.create();
        String lockId = focusRowPkId + "";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", entityId);
        if (lockInfo != null && lockInfo.size() > 0) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
            long userId = Long.parseLong(lockInfo.get("userid"));
            Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[] {userId}, dt);
            DynamicObject userObj = cacheUserObjs.get(userId);
            String employeeName = "";
            if (userObj != null) {
                employeeName = userObj.getString("name");
            }
            String errMsg = ResManager.loadKDString("\u201c{0}\u201d\u6b63\u5728PC\u7aef\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002", "CalibActivityList_0", "opmc-epa-formplugin", new Object[] {employeeName});
            view.showErrorNotification(errMsg);
            return true;
        }
        return false;
    }
}
