// Stand-in for the platform's query filter, evaluated on the store's rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

/**
 * One condition (=, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null) on a
 * dotted name, joined with others by and/or, each join taking all that came before it:
 * a.or(b).and(c) is (a or b) and c. A name through an entry holds when one entry row does; names
 * on the fields of one entry read the same entry row, so and-ed they hold on one row.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Joins the filter with "and"; a null filter adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            this.nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins the filter with "or"; a null filter adds nothing. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            this.nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** This filter alone in an array. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return this.property;
    }

    public String getCP() {
        return this.cp;
    }

    public Object getValue() {
        return this.value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** Whether the row passes this filter and the ones joined to it. */
    public boolean test(DynamicObject row) {
        return test(row, entries(new ArrayList<>()), new HashMap<>());
    }

    /** Tries the filter on each row of each entry of several rows in turn, as the platform's join does. */
    private boolean test(DynamicObject row, List<String> entries, Map<String, DynamicObject> at) {
        if (entries.isEmpty()) {
            return test(row, at);
        }
        List<String> rest = entries.subList(1, entries.size());
        List<Object> vs = Store.values(row, entries.get(0));
        if (vs.size() != 1 || !(vs.get(0) instanceof DynamicObjectCollection)
                || ((DynamicObjectCollection) vs.get(0)).size() < 2) {
            return test(row, rest, at);
        }
        for (DynamicObject entryRow : (DynamicObjectCollection) vs.get(0)) {
            at.put(entries.get(0), entryRow);
            if (test(row, rest, at)) {
                return true;
            }
        }
        return false;
    }

    /** The paths before the field of this filter's names and those joined to it. */
    private List<String> entries(List<String> out) {
        int dot = this.property.lastIndexOf('.');
        if (dot > 0 && !out.contains(this.property.substring(0, dot))) {
            out.add(this.property.substring(0, dot));
        }
        for (Object[] nest : this.nests) {
            ((QFilter) nest[1]).entries(out);
        }
        return out;
    }

    private boolean test(DynamicObject row, Map<String, DynamicObject> at) {
        boolean result = matches(row, at);
        for (Object[] nest : this.nests) {
            boolean next = ((QFilter) nest[1]).test(row, at);
            result = "or".equals(nest[0]) ? result || next : result && next;
        }
        return result;
    }

    private boolean matches(DynamicObject row, Map<String, DynamicObject> at) {
        int dot = this.property.lastIndexOf('.');
        DynamicObject entryRow = dot > 0 ? at.get(this.property.substring(0, dot)) : null;
        for (Object v : entryRow != null ? Store.values(entryRow, this.property.substring(dot + 1))
                : Store.values(row, this.property)) {
            if (one(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean one(Object v) {
        switch (this.cp) {
            case "=":
            case "==":
                return this.value == null ? Store.isNull(v) : Store.same(v, this.value);
            case "!=":
            case "<>":
                return this.value == null ? !Store.isNull(v) : !Store.same(v, this.value);
            case ">":
                return !Store.isNull(v) && Store.compare(v, this.value) > 0;
            case ">=":
                return !Store.isNull(v) && Store.compare(v, this.value) >= 0;
            case "<":
                return !Store.isNull(v) && Store.compare(v, this.value) < 0;
            case "<=":
                return !Store.isNull(v) && Store.compare(v, this.value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return Store.isNull(v);
            case "is not null":
                return !Store.isNull(v);
            default:
                throw new IllegalArgumentException("filter operator not supported here: " + this.cp);
        }
    }

    private boolean in(Object v) {
        for (Object o : items(this.value)) {
            if (Store.same(v, o)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean like(Object v) {
        Object s = Store.norm(v);
        if (s == null || this.value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : this.value.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + this.property + " " + this.cp + " " + this.value + ")");
        for (Object[] nest : this.nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.toString();
    }
}
