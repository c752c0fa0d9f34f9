/*
 * Resolves which business application owns an entity by reading its form metadata. It then asks
 * the HR permission service for the current user's data rule on that entity and permission item,
 * passing the application id. Callers always get a filter back.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 导入校验与数据权限的公共方法
 */
public final class DataValidateServiceHelper {

    private DataValidateServiceHelper() {
    }

    /**
     * 实体所属的业务应用：表单元数据（bos_formmeta）登记的 bizappid；未登记时为 null（权限校验时不限应用）
     */
    public static String getBizAppId(String entityNumber) {
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter[]{new QFilter("number", "=", entityNumber)});
        String appId = formMeta == null ? null : formMeta.getString("bizappid");
        // An empty string and missing metadata both become null.
        return HRStringUtils.isEmpty(appId) ? null : appId;
    }

    /**
     * 当前用户在实体该权限项上的数据规则；没有数据规则时为不限制数据的条件
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, Map<String, Object> params) {
        QFilter dataRule = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), getBizAppId(entityNumber),
                    entityNumber, permItemId, params});
        // When the service returns null, "id is not null" matches every row, so no data is
        // restricted.
        return dataRule == null ? new QFilter("id", "is not null", null) : dataRule;
    }
}
