// Stand-in for the platform's shared cache: a map of texts and of text sets, each entry with its time to live.
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps entries in this process's maps and drops an expired one only when it is next read; the
 * platform's cache of this name is shared between servers.
 */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expires = new HashMap<>();

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        this.values.put(key, value);
        this.expires.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    public synchronized void put(String key, String value) {
        this.values.put(key, value);
        this.expires.remove(key);
    }

    /** timeout in seconds. */
    public synchronized void put(String key, String value, int timeout) {
        put(key, value, timeout, TimeUnit.SECONDS);
    }

    public synchronized String get(String key) {
        Object v = live(key);
        return v instanceof String ? (String) v : null;
    }

    public synchronized void remove(String key) {
        this.values.remove(key);
        this.expires.remove(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized void addToSet(String key, String[] items, int timeout, TimeUnit unit) {
        Object v = live(key);
        Set<String> set = v instanceof Set ? (Set<String>) v : new LinkedHashSet<>();
        for (String item : items) {
            set.add(item);
        }
        this.values.put(key, set);
        this.expires.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    /** The members of the set (empty when none). */
    @SuppressWarnings("unchecked")
    public synchronized String[] getSetValues(String key) {
        Object v = live(key);
        return v instanceof Set ? ((Set<String>) v).toArray(new String[0]) : new String[0];
    }

    synchronized void clear() {
        this.values.clear();
        this.expires.clear();
    }

    private Object live(String key) {
        Long until = this.expires.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
        }
        return this.values.get(key);
    }
}
