// Stand-in for the HR SDK's permission service: the admin orgs a user may access, answered from the seeded permission rows.
package kd.sdk.hr.hbp.business.helper.permission;

import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRPermissionServiceHelper {

    /** The org view type of HR admin orgs in the seeded permission rows. */
    public static final String ADMIN_ORG_VIEW = "adminorg";

    /** The user's grants of that permission item on the entity, over admin orgs; the field key and params do not narrow it here. */
    public static AuthorizedOrgResult getUserAdminOrgs(long userId, String appId, String entityNumber, String permItemId,
            String propKey, Map<?, ?> params) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, ADMIN_ORG_VIEW, appId, entityNumber,
            permItemId);
        return new AuthorizedOrgResult(result.hasAllOrgPerm(), result.getHasPermOrgs());
    }
}
