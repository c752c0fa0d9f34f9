// Stand-in for the platform's serialization helpers: JSON through fastjson, Base64 of Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    /**
     * JSON of the value; a DynamicObject (also inside lists, maps, arrays) as its values by name,
     * references as their id; map keys as strings.
     */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value, true));
    }

    private static Object plain(Object v, boolean whole) {
        if (v instanceof DynamicObject) {
            if (!whole) {
                return ((DynamicObject) v).getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, x) -> m.put(k, plain(x, x instanceof Collection)));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
                l.add(plain(x, true));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x, true)));
            return m;
        }
        return v;
    }

    /** The value of the JSON; for a map or list type, nested objects and arrays as LinkedHashMap and ArrayList. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type.isAssignableFrom(LinkedHashMap.class) || type.isAssignableFrom(ArrayList.class)) {
            return (T) plainJson(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plainJson(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plainJson(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(plainJson(x));
            }
            return l;
        }
        return v;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** Base64 of the Java serialization of the value (which must be Serializable). */
    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + value, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize the text", e);
        }
    }
}
