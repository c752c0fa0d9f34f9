// Stand-in for the HR layer's data object helpers: copies one object's values onto another (never
// its id: the target keeps its own, and copied entry rows are new rows).
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    /** Copies every value, entries as new rows. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet(), true);
    }

    /** Copies every value but those named, entries as new rows. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        copy(source, target, ignoreKeys, true);
    }

    /** Copies every value; entries (as new rows) only when copyEntry is true. */
    public static void copy(DynamicObject source, DynamicObject target, boolean copyEntry) {
        copy(source, target, Collections.emptySet(), copyEntry);
    }

    private static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, boolean copyEntry) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String key = e.getKey();
            if ("id".equals(key) || ignoreKeys.contains(key)) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                if (copyEntry) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        copy(row, rows.addNew(), ignoreKeys, true);
                    }
                }
            } else {
                target.set(key, e.getValue());
            }
        }
    }
}
