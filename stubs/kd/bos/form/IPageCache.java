// Stand-in for the platform's page cache: strings kept for one open page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    Map<String, String> getAll();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void saveChanges();
}
