// Stand-in for the HR layer's micro-service call: dispatches the HR permission services the project calls, on seeded rows.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.hr.hbp.business.helper.permission.HRPermissionServiceHelper;

public class HRMServiceHelper {

    /** Seeded data rules: rows {user, entity, permitem, field, cp, value}; a user's rules on an entity are and-ed. */
    public static final String DATA_RULE = "standin_datarule";

    /**
     * IHRCSBizDataPermissionService.getAuthorizedAdminOrgSet(userId, appId, entity, permItem, propKey) gives an
     * AuthorizedOrgResult; IHRCSDataPermissionService.getDataRule(userId, appId, entity, permItem, params) the
     * user's data rule as a QFilter, or null when none is seeded. Other services are not here.
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String call = serviceName + "." + methodName;
        if ("IHRCSBizDataPermissionService.getAuthorizedAdminOrgSet".equals(call)) {
            return HRPermissionServiceHelper.getUserAdminOrgs(((Number) params[0]).longValue(), (String) params[1],
                (String) params[2], (String) params[3], (String) params[4], null);
        }
        if ("IHRCSDataPermissionService.getDataRule".equals(call)) {
            return getDataRule(((Number) params[0]).longValue(), (String) params[2], (String) params[3]);
        }
        throw new UnsupportedOperationException("No stand-in for HR service " + appId + "/" + call);
    }

    private static QFilter getDataRule(long userId, String entityNumber, String permItemId) {
        QFilter rule = null;
        for (DynamicObject row : QueryServiceHelper.query(DATA_RULE, "field,cp,value", new QFilter[]{
            new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
            new QFilter("permitem", "=", permItemId)})) {
            QFilter f = new QFilter(row.getString("field"), row.getString("cp"), row.get("value"));
            rule = rule == null ? f : rule.and(f);
        }
        return rule;
    }
}
