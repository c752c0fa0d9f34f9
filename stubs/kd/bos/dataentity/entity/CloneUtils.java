// Stand-in for the platform's data object cloner: a deep copy, optionally without primary keys.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPk;

    /**
     * The onlyDbProperty flag is ignored and every held value is copied; in the platform, true
     * limits the copy to properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPk = clearPrimaryKeyValue;
    }

    /** A deep copy of the object, its entries and references; the keys of it and its entry rows dropped if asked. */
    public Object clone(DataEntityBase entity) {
        return copy((DynamicObject) entity, this.clearPk);
    }

    static DynamicObject copy(DynamicObject src, boolean clearPk) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            if (clearPk && "id".equals(e.getKey())) {
                continue;
            }
            dst.values().put(e.getKey(), copyValue(e.getValue(), clearPk, dst));
        }
        return dst;
    }

    private static Object copyValue(Object v, boolean clearPk, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = src instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), parent)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            for (DynamicObject row : src) {
                c.add(copy(row, clearPk));
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, false);
        }
        if (v instanceof LocaleString) {
            LocaleString l = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            l.putAll((LocaleString) v);
            return l;
        }
        return v;
    }
}
