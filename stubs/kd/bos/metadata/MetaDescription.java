// Stand-in helper for the platform's form metadata: a piece of metadata kept as named properties and turned into the plain map a view shows.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class MetaDescription {
    private final Map<String, Object> props = new LinkedHashMap<>();

    protected MetaDescription() {
        this.props.put("type", this.getClass().getSimpleName());
    }

    /** Sets a described property (the setters, and builders of other stand-ins, go through it). */
    public void set(String name, Object value) {
        this.props.put(name, value);
    }

    protected Object get(String name) {
        return this.props.get(name);
    }

    /** The properties as plain values: texts for locale strings, maps for nested metadata. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        this.props.forEach((name, value) -> map.put(name, plain(value)));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof MetaDescription) {
            return ((MetaDescription) value).toMap();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    @Override
    public String toString() {
        return this.toMap().toString();
    }
}
