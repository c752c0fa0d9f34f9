// Stand-in for the HR layer's app-wide cache: a map shared by every page of one app.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
