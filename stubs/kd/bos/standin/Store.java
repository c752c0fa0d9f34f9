// Stand-in host's one in-memory store: rows by entity number and id, seeding, queries and a record of changes.
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.EntryProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** Seeded rows {entity, field, value, name} that give a field its combo items. */
    public static final String COMBO = "standin_combo";
    private static final String TABLES = "standin_table";
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, BasedataEntityType> TYPES = new HashMap<>();
    private static final List<String> CHANGES = new ArrayList<>();
    private static final List<String> NOTES = new ArrayList<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store, the SQL database and the context, and calls what registered with onReset. */
    public static synchronized void reset() {
        ROWS.clear();
        TYPES.clear();
        CHANGES.clear();
        NOTES.clear();
        nextId = 100000L;
        RequestContext.set(0L, 0L);
        RequestContext.get().setLang(Lang.zh_CN);
        Sql.reset();
        for (Runnable r : RESETS) {
            r.run();
        }
    }

    /** Registers state (caches, engine records) to clear on reset. */
    public static synchronized void onReset(Runnable r) {
        RESETS.add(r);
    }

    /** A new id, above every id seeded or handed out. */
    public static synchronized long nextId() {
        return ++nextId;
    }

    public static synchronized BasedataEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BasedataEntityType::new);
    }

    // ---- seeding -------------------------------------------------------------------------------

    public static void seedFile(String path) {
        try {
            seed(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read seed file " + path, e);
        }
    }

    /**
     * Seeds rows: {"entity": [ {"id": 1, "name": "x", "org": {"id": 10}}, ...]}. Whole numbers are
     * Long, decimals BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" strings Date, objects references (typed by
     * an "_entity" key if given; all keys like "zh_CN" make a multi-language text), arrays of objects
     * entries (rows that all hold "fbasedataid" make a multi-reference value). Rows without an id get one.
     */
    public static synchronized void seed(String json) {
        JSONObject root = JSON.parseObject(json);
        for (Map.Entry<String, Object> e : root.entrySet()) {
            for (Object o : (JSONArray) e.getValue()) {
                DynamicObject row = toObject((JSONObject) o, type(e.getKey()));
                rows(e.getKey(), true).put(key(row.getPkValue()), row);
            }
        }
    }

    private static DynamicObject toObject(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"_entity".equals(e.getKey())) {
                obj.set(e.getKey(), toValue(e.getKey(), e.getValue(), type));
            }
        }
        Object id = obj.get("id");
        if (id == null) {
            obj.set("id", nextId());
        } else if (id instanceof Long && (Long) id > nextId) {
            nextId = (Long) id;
        }
        obj.getDataEntityState().clear();
        return obj;
    }

    private static Object toValue(String name, Object v, DynamicObjectType parent) {
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            Date d = parseDate((String) v);
            return d == null ? v : d;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (!o.isEmpty() && o.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                OrmLocaleValue l = new OrmLocaleValue();
                o.forEach((k, s) -> l.put(k, String.valueOf(s)));
                return l;
            }
            String entity = o.getString("_entity");
            return toObject(o, entity == null ? new DynamicObjectType() : type(entity));
        }
        if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject)) {
            JSONArray a = (JSONArray) v;
            DynamicObjectType itemType = parent.entryType(name);
            boolean mul = !a.isEmpty() && a.stream().allMatch(x -> ((JSONObject) x).containsKey("fbasedataid"));
            DynamicObjectCollection c = mul ? new MulBasedataDynamicObjectCollection(itemType, null)
                    : new DynamicObjectCollection(itemType, null);
            for (Object x : a) {
                c.add(toObject((JSONObject) x, itemType));
            }
            return c;
        }
        return v;
    }

    /** The date of a "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" string, else null. */
    public static Date parseDate(String s) {
        String f = s.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        try {
            return f == null ? null : new SimpleDateFormat(f).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---- rows ----------------------------------------------------------------------------------

    /** The entity whose rows an entity number reads and writes: a seeded standin_table row {"entity", "table"} maps one onto another. */
    private static String table(String entity) {
        LinkedHashMap<Object, DynamicObject> tables = ROWS.get(TABLES);
        if (tables != null && !TABLES.equals(entity)) {
            for (DynamicObject t : tables.values()) {
                if (entity.equals(t.getString("entity"))) {
                    return t.getString("table");
                }
            }
        }
        return entity;
    }

    private static LinkedHashMap<Object, DynamicObject> rows(String name, boolean make) {
        String entity = table(name);
        LinkedHashMap<Object, DynamicObject> m = ROWS.get(entity);
        if (m == null && make) {
            m = new LinkedHashMap<>();
            ROWS.put(entity, m);
        }
        return m == null ? new LinkedHashMap<>() : m;
    }

    /** Ids as Long where they are numbers (also numeric strings). */
    public static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return key(((DynamicObject) id).getPkValue());
        }
        return id instanceof String && ((String) id).matches("-?\\d{1,18}") ? Long.valueOf((String) id) : id;
    }

    /** The entity numbers that hold rows. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(ROWS.keySet());
    }

    public static synchronized boolean exists(String entity, Object id) {
        return rows(entity, false).containsKey(key(id));
    }

    /** A copy of the stored row, references read from the store; null if none. */
    public static synchronized DynamicObject row(String entity, Object id) {
        DynamicObject r = rows(entity, false).get(key(id));
        return r == null ? null : copyOut(r);
    }

    /** Copies of the rows of the entity that pass every filter, ordered by "f [asc|desc], ...". */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject r : rows(entity, false).values()) {
            if (test(r, filters)) {
                list.add(r);
            }
        }
        sort(list, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : list) {
            out.add(copyOut(r));
        }
        return out;
    }

    private static boolean test(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static DynamicObject copyOut(DynamicObject stored) {
        DynamicObject c = (DynamicObject) new CloneUtils(false, false).clone(stored);
        resolveRefs(c, 3);
        return c;
    }

    /** Replaces references of the object and its entry rows by copies of the rows they point to, depth levels down. */
    private static void resolveRefs(DynamicObject obj, int depth) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject && depth > 0) {
                DynamicObject target = stored((DynamicObject) v);
                if (target != null) {
                    DynamicObject ref = (DynamicObject) new CloneUtils(false, false).clone(target);
                    e.setValue(ref);
                    resolveRefs(ref, depth - 1);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveRefs(row, depth);
                }
            }
        }
    }

    /** The stored row that a reference points to (its type names an entity), or null. */
    private static DynamicObject stored(DynamicObject ref) {
        LinkedHashMap<Object, DynamicObject> m = ROWS.get(table(ref.getDynamicObjectType().getName()));
        return m == null ? null : m.get(key(ref.getPkValue()));
    }

    /**
     * Stores a copy of the object under its type's entity number. It, and its entry rows, get a new
     * id when they have none; the save is recorded as a change.
     */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (entity == null || entity.isEmpty()) {
            throw new IllegalArgumentException("cannot save an object without an entity number: " + obj);
        }
        giveIds(obj);
        DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(obj);
        rows(entity, true).put(key(obj.getPkValue()), copy);
        obj.getDataEntityState().clear();
        CHANGES.add("save " + entity + " " + obj.getPkValue() + " " + toJson(copy));
        return obj.getPkValue();
    }

    private static void giveIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || key(id).equals(0L) || "".equals(id)) {
            obj.values().put("id", nextId());
            obj.getDynamicObjectType().register("id", 0L);
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    /** The entities whose rows (or entry rows) hold a typed reference to that row, in store order. */
    public static synchronized List<String> referrers(String entity, Object id) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : ROWS.entrySet()) {
            for (DynamicObject row : e.getValue().values()) {
                if (!out.contains(e.getKey()) && refers(row, entity, key(id))) {
                    out.add(e.getKey());
                }
            }
        }
        return out;
    }

    private static boolean refers(DynamicObject row, String entity, Object id) {
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObject && entity.equals(((DynamicObject) v).getDynamicObjectType().getName())
                    && key(((DynamicObject) v).getPkValue()).equals(id)) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (refers(r, entity, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Removes the row; records the delete. */
    public static synchronized boolean delete(String entity, Object id) {
        boolean had = rows(entity, false).remove(key(id)) != null;
        if (had) {
            CHANGES.add("delete " + entity + " " + key(id));
        }
        return had;
    }

    /** A copy of every row, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : ROWS.entrySet()) {
            LinkedHashMap<Object, DynamicObject> m = new LinkedHashMap<>();
            e.getValue().forEach((k, v) -> m.put(k, (DynamicObject) new CloneUtils(false, false).clone(v)));
            copy.put(e.getKey(), m);
        }
        return new Object[]{copy, CHANGES.size()};
    }

    /** Puts back the rows of a snapshot and forgets the changes made since. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        ROWS.clear();
        ROWS.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) s[0]);
        CHANGES.subList(Math.min((Integer) s[1], CHANGES.size()), CHANGES.size()).clear();
    }

    /** The changes since reset or clearChanges, in order: "save ENTITY ID {json}" or "delete ENTITY ID". */
    public static synchronized List<String> changes() {
        return new ArrayList<>(CHANGES);
    }

    public static synchronized void clearChanges() {
        CHANGES.clear();
    }

    /** Records what an engine (operation, workflow, job) was asked. */
    public static synchronized void note(String line) {
        NOTES.add(line);
    }

    /** The engines' records since reset, in order. */
    public static synchronized List<String> notes() {
        return new ArrayList<>(NOTES);
    }

    /** Combo items of a field, from the seeded standin_combo rows. */
    public static synchronized List<ValueMapItem> comboItems(String entity, String field) {
        List<ValueMapItem> items = new ArrayList<>();
        for (DynamicObject r : rows(COMBO, false).values()) {
            if (entity.equals(r.getString("entity")) && field.equals(r.getString("field"))) {
                items.add(new ValueMapItem(r.getString("value"), new LocaleString(r.getString("name"))));
            }
        }
        return items;
    }

    // ---- flat queries --------------------------------------------------------------------------

    /**
     * Flat rows of the selected names ("a.b as c", dotted names read through references), keyed by
     * alias or name. Names under an entry give one row per entry row, as a join does.
     */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters,
                                                             String orderBy, int top) {
        String[] fields = select == null || select.trim().isEmpty() ? new String[]{"id"} : select.split(",");
        String[] names = new String[fields.length];
        String entry = null;
        DynamicObjectType type = type(entity);
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            fields[i] = parts[0].trim();
            names[i] = parts.length > 1 ? parts[1].trim() : fields[i];
            int dot = fields[i].indexOf('.');
            if (entry == null && dot > 0 && type.getProperty(fields[i].substring(0, dot)) instanceof EntryProp) {
                entry = fields[i].substring(0, dot);
            }
        }
        List<DynamicObject> joined = new ArrayList<>();
        for (DynamicObject r : rows(entity, false).values()) {
            DynamicObjectCollection rowsOfEntry = entry == null ? null : r.getDynamicObjectCollection(entry);
            if (rowsOfEntry == null || rowsOfEntry.isEmpty()) {
                if (test(r, filters)) {
                    joined.add(r);
                }
                continue;
            }
            for (DynamicObject el : rowsOfEntry) {
                DynamicObject one = new DynamicObject(r.getDynamicObjectType());
                one.values().putAll(r.values());
                one.values().put(entry, new DynamicObjectCollection(rowsOfEntry.getDynamicObjectType(), one,
                        java.util.Collections.singletonList(el)));
                if (test(one, filters)) {
                    joined.add(one);
                }
            }
        }
        sort(joined, orderBy);
        DynamicObjectType flatType = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(flatType, null);
        for (DynamicObject r : joined) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(flatType);
            for (int i = 0; i < fields.length; i++) {
                List<Object> vs = values(r, fields[i]);
                Object v = vs.isEmpty() ? null : vs.get(0);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                }
                flatType.register(names[i], v);
                flat.values().put(names[i], v);
            }
            out.add(flat);
        }
        return out;
    }

    /**
     * The values at a dotted path of the row: through references (read from the store where the
     * reference lacks the name) and entries (one value per entry row; null for an empty entry).
     */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        walk(row, path, out);
        return out;
    }

    private static void walk(Object cur, String path, List<Object> out) {
        if (path == null && cur instanceof MulBasedataDynamicObjectCollection) {
            walk(cur, "fbasedataid", out);
            return;
        }
        if (path == null) {
            out.add(cur);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            if (((Collection<?>) cur).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject el : (DynamicObjectCollection) cur) {
                walk(el, path, out);
            }
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (cur instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) cur;
            if (o.values().containsKey(path)) {
                out.add(o.values().get(path));
                return;
            }
            if (!o.values().containsKey(head) && !"id".equals(head)) {
                DynamicObject s = stored(o);
                if (s != null) {
                    o = s;
                }
            }
            walk(o.get(head), rest, out);
        } else {
            out.add(cur != null && rest == null && "id".equals(head) ? cur : null);
        }
    }

    /** Sorts by "field [asc|desc], ..." (nulls first). */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> compare(first(a, p[0]), first(b, p[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> vs = values(row, path);
        return vs.isEmpty() ? null : vs.get(0);
    }

    // ---- comparing values ----------------------------------------------------------------------

    /** A value as filters compare it: a reference as its id, a text in its language, a number as BigDecimal. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Unset: null, blank text or a reference without id. */
    public static boolean isNull(Object v) {
        v = norm(v);
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    /** Equality as a column compares: numbers by value, an unset value equals 0, "" and false. */
    public static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (isNull(a) || isNull(b)) {
            Object o = isNull(a) ? b : a;
            return isNull(o) || o instanceof BigDecimal && ((BigDecimal) o).signum() == 0
                    || Boolean.FALSE.equals(o) || "0".equals(o) || "false".equals(o);
        }
        return compare(a, b) == 0;
    }

    /** Orders two values: numbers, dates, booleans and texts (a number in text compares as a number). */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a).compareTo(bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date db = b instanceof Date ? (Date) b : parseDate(b.toString());
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Boolean bool(Object v) {
        String s = v.toString().trim();
        return v instanceof Boolean ? (Boolean) v : "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    // ---- printing ------------------------------------------------------------------------------

    /** The object as JSON: dates as "yyyy-MM-dd HH:mm:ss", texts in the current language, references as id, number and name. */
    public static String toJson(DynamicObject obj) {
        return JSON.toJSONString(plain(obj, true), SerializerFeature.WriteMapNullValue);
    }

    private static Object plain(Object v, boolean whole) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", o.getPkValue());
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                if (whole || "id".equals(e.getKey()) || "number".equals(e.getKey()) || "name".equals(e.getKey())) {
                    m.put(e.getKey(), plain(e.getValue(), false));
                }
            }
            return m;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> l = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                l.add(plain(row, true));
            }
            return l;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
