// Stand-in for the performance base services' configuration of which bills reference a base data entity.
package kd.opmc.pbs.business.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reference checks are rows of pbs_datarefvalidcfg {entity, refentity, reffield, refname}: rows of
 * refentity whose reffield holds an id of entity refer to it; refname names refentity in messages.
 */
public class OpmcDataValidationServiceHelper {
    private OpmcDataValidationServiceHelper() {
    }

    /** The checks of the entity, grouped by referring entity. */
    public static Map<String, List<DynamicObject>> getDataRefValidationCfgMap(String entityNumber) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        for (DynamicObject cfg : BusinessDataServiceHelper.load("pbs_datarefvalidcfg", "entity,refentity,reffield,refname",
                new QFilter[]{new QFilter("entity", "=", entityNumber)}, "id")) {
            map.computeIfAbsent(cfg.getString("refentity"), k -> new ArrayList<>()).add(cfg);
        }
        return map;
    }
}
