/*
 * Static, in-process map from request id to the accumulated ExcuteCacheInfo; every save for the
 * same id merges into one entry, created on the first save.
 */
package kd.macc.faf.bservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 执行进度缓存：按请求标识累计
 */
public final class ExecuteCache {

    private static final Map<String, ExcuteCacheInfo> CACHE = new ConcurrentHashMap<>();

    private ExecuteCache() {
    }

    public static void save(String requestId, ExcuteCacheInfo update) {
        ExcuteCacheInfo info = CACHE.computeIfAbsent(requestId, id -> new ExcuteCacheInfo());
        // merge changes lists and fields, so concurrent saves for one id are serialized on that
        // entry.
        synchronized (info) {
            info.merge(update);
        }
    }

    public static ExcuteCacheInfo get(String requestId) {
        return CACHE.get(requestId);
    }
}
