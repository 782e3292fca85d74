/*
 * Keeps one string key-value store per cache module. Each store is created on first request and
 * held in static memory for the life of the process.
 */
package kd.macc.faf.cache;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存（按模块）：取数进度及结果消息
 */
public final class DistributeCache {

    private static final Map<IDataCacheModule, DistributeCache> CACHES = new EnumMap<>(IDataCacheModule.class);

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private DistributeCache() {
    }

    /**
     * Synchronized because EnumMap is not thread-safe; each module's own map is concurrent.
     */
    public static synchronized DistributeCache getCache(IDataCacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
