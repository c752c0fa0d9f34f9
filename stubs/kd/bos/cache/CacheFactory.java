// Stand-in for the platform's cache factory: one shared cache per region name, emptied on Store.reset().
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Store;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    static {
        Store.onReset(() -> COMMON.regions.values().forEach(DistributeSessionlessCache::clear));
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return this.regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
