// Stand-in for the platform's permission helper: the org view scheme of an entity from seeded perm_orgview rows.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermCommonUtil {
    /** The "view" of the perm_orgview row {"entity": ..., "view": ...} of the entity, or null. */
    public static String getPermOrgViewScheme(String entityNumber) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("perm_orgview", "view",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        return row == null ? null : row.getString("view");
    }
}
