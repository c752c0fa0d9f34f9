// Stand-in for the platform's entity metadata cache: the store's type of the entity number.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }

    /** Fields enabled per bill status ("submit", "audit"), from seeded standin_enabledcontrol rows {"form", "status", "field"}. */
    public static Map<String, List<String>> getEnabledControlsMap(String formId) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (DynamicObject row : Store.load("standin_enabledcontrol", new QFilter[]{new QFilter("form", "=", formId)}, null)) {
            map.computeIfAbsent(row.getString("status"), s -> new ArrayList<>()).add(row.getString("field"));
        }
        return map;
    }
}
