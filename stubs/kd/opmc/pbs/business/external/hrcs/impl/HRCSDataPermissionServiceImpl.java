// Stand-in for the HR common services' data permission check, answered from the seeded grants.
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSDataPermissionService;

/**
 * A row matches when the user holds the permission item and the grant covers all organizations or
 * the row's "org". Every row that passes the filters gets an entry, true or false.
 */
public class HRCSDataPermissionServiceImpl implements IHRCSDataPermissionService {
    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId,
                                              QFilter[] filters, Map<String, Object> params) {
        boolean granted = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, "", appId, entityNumber, permItemId);
        Map<Object, Boolean> result = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entityNumber, "id,org", filters)) {
            boolean orgCovered = orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(row.getLong("org.id"));
            result.put(row.getPkValue(), granted && orgCovered);
        }
        return result;
    }
}
