// Stand-in for the HR layer's base data settings: whether an entity's data is audited and change-checked, from seeded rows.
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseDataConfigUtil {

    /** Seeded settings: rows {entity, audit, changecheck}; an entity without a row has both off. */
    public static final String CONFIG = "standin_basedataconfig";

    public static boolean getAudit(String entityNumber) {
        return (Boolean) getStatus(entityNumber).get("audit");
    }

    /** The entity's settings: "audit" and "changecheck" as Booleans. */
    public static Map<String, Object> getStatus(String entityNumber) {
        DynamicObject row = QueryServiceHelper.queryOne(CONFIG, "audit,changecheck",
            new QFilter[]{new QFilter("entity", "=", entityNumber)});
        Map<String, Object> status = new HashMap<>(4);
        status.put("audit", row != null && row.getBoolean("audit"));
        status.put("changecheck", row != null && row.getBoolean("changecheck"));
        return status;
    }
}
