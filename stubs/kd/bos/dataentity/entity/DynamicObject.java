// Stand-in for the platform's data object: a map from property name to value, with a type made on the fly.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return this.type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return this.type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return this.state;
    }

    /** The value of "id", 0L when unset. */
    @Override
    public Object getPkValue() {
        Object id = this.values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** The names that hold a value, in the order they were set. */
    public Map<String, Object> values() {
        return this.values;
    }

    public boolean containsProperty(String name) {
        return this.values.containsKey(name) || this.type.getProperty(name) != null;
    }

    /**
     * The value of the name; a dotted name ("org.id", "activity.name") reads through the reference,
     * and "x.id" of a bare id in x is that id. A flat key with a dot is read as it stands.
     */
    public Object get(String name) {
        if (this.values.containsKey(name)) {
            Object v = this.values.get(name);
            return isBareRef(name, v) ? getDynamicObject(name) : v;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            DynamicProperty p = this.type.getProperty(name);
            if (p instanceof EntryProp) {
                return getDynamicObjectCollection(name);
            }
            String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
            if (p == null && ref != null && this.values.get(ref) != null) {
                // the id companion of a reference field (area_id)
                return get(ref + ".id");
            }
            for (String key : p == null ? this.values.keySet() : new java.util.HashSet<String>()) {
                if (key.equalsIgnoreCase(name)) {
                    // property names are matched regardless of case ("ID", "cycleType")
                    return get(key);
                }
            }
            return p == null ? null : p.getDefaultValue();
        }
        String rest = name.substring(dot + 1);
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head != null && !(head instanceof Collection) && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    /**
     * Sets the value (a dotted name sets it on the referenced object) and marks it changed; "X_id"
     * of a reference X also sets X to that id.
     */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !this.values.containsKey(name)) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            if (head != null) {
                head.set(name.substring(dot + 1), value);
                return;
            }
        }
        DynamicProperty p = this.type.register(name, value);
        Object old = this.values.put(name, value);
        if (old != value && (old == null || !old.equals(value))) {
            this.state.changed(p.getOrdinal());
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && (this.type.getProperty(ref) instanceof BasedataProp || this.values.get(ref) instanceof DynamicObject)) {
            set(ref, value);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** The decimal value; null stays null. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public BigDecimal getBigDecimal(String name, boolean keepNull) {
        BigDecimal v = getBigDecimal(name);
        return v == null && !keepNull ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /**
     * The referenced object. A bare id (not 0) reads as the stored row when the field's reference
     * type names an entity holding it, else as an object that has only that id.
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = this.values.containsKey(name) ? this.values.get(name) : get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v.toString().trim())) {
            return null;
        }
        DynamicProperty p = this.type.getProperty(name);
        DynamicObjectType refType = p instanceof BasedataProp ? ((BasedataProp) p).getComplexType() : null;
        DynamicObject stored = refType == null ? null : Store.row(refType.getName(), v);
        if (stored != null) {
            return stored;
        }
        DynamicObject ref = new DynamicObject(refType);
        ref.values.put("id", v);
        return ref;
    }

    /** A plain id in a reference field: one whose property is a reference or that has a NAME_id companion. */
    private boolean isBareRef(String name, Object v) {
        return (v instanceof Number || v instanceof String) && (this.type.getProperty(name) instanceof BasedataProp
                || this.type.getProperty(name + "_id") != null);
    }

    /** The entry of that name; an entry not yet set is made empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = this.values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') > 0 && get(name) instanceof DynamicObjectCollection) {
            // an entry of a referenced object ("activity.perfpolicyentry")
            return (DynamicObjectCollection) get(name);
        }
        for (String key : v == null && name.indexOf('.') < 0 ? this.values.keySet() : new java.util.HashSet<String>()) {
            if (key.equalsIgnoreCase(name) && this.values.get(key) instanceof Collection) {
                // entry names too are matched regardless of case ("areaEntry")
                return getDynamicObjectCollection(key);
            }
        }
        DynamicObjectType item = this.type.entryType(name);
        // a multi-select field's rows (they hold "fbasedataid") come as its own kind of collection
        DynamicObjectCollection c = item.getProperty("fbasedataid") != null
            ? new MulBasedataDynamicObjectCollection(item, this) : new DynamicObjectCollection(item, this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                c.add((DynamicObject) o);
            }
        }
        this.values.put(name, c);
        return c;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return this.type.getName() + this.values;
    }
}
