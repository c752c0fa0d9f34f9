// Stand-in for the platform's permission service: answers from the seeded perm_grant rows of the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

/**
 * A perm_grant row {"user": ID, "entity": "...", "permitem": "...", "app": "...", "org": ID,
 * "orgview": "..."} grants the user that permission item on that entity. A blank app or orgview
 * matches any; a grant without org covers all orgs.
 */
public class PermissionServiceHelper {
    public static final String GRANTS = "perm_grant";

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !grants(userId, appId, entityNumber, permItemId, null).isEmpty();
    }

    public static boolean hasPermission(long userId, String entityNumber, String permItemId) {
        return !grants(userId, null, entityNumber, permItemId, null).isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
                                                  String permItemId) {
        return orgs(grants(userId, appId, entityNumber, permItemId, orgViewType));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return orgs(grants(userId, appId, entityNumber, permItemId, null));
    }

    /** The orgs of every grant of the user. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        return orgs(grants(userId, null, null, null, null));
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNumber, String permItemId,
                                              String orgView) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        if (entityNumber != null) {
            filters.add(new QFilter("entity", "=", entityNumber));
            filters.add(new QFilter("permitem", "=", permItemId));
        }
        if (appId != null) {
            filters.add(new QFilter("app", "is null", null).or("app", "=", appId));
        }
        if (orgView != null) {
            filters.add(new QFilter("orgview", "is null", null).or("orgview", "=", orgView));
        }
        return Store.load(GRANTS, filters.toArray(new QFilter[0]), null);
    }

    private static HasPermOrgResult orgs(List<DynamicObject> grants) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants) {
            long org = g.getLong("org");
            if (org == 0L) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
