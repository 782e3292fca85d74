/*
 * Shared helpers for data sync. They build a row layout for model fields, write a row value by
 * field name, and store progress messages in a distributed cache. Every cache helper writes to the
 * same key for a request, so each call replaces the previous message and only the latest one can
 * be read.
 */
package kd.macc.faf.datasync.util;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.macc.faf.cache.DistributeCache;

/**
 * 取数工具。取数进度消息写在缓存键 FAF|请求标识 下：结束时为 summarySuccess，或带前缀的
 * error:（失败）、warning:（部分组织失败）、success: 消息
 */
public final class FAFDataSyncUtil {

    private static final String KEY = "FAF|";

    private FAFDataSyncUtil() {
    }

    /**
     * 模型数据表中给定字段的行结构
     */
    public static RowMeta getModelRowMeta(String entityNumber, Set<String> fieldNames) {
        // Columns follow the iteration order of fieldNames.
        return ORM.create().createRowMeta(entityNumber, String.join(",", fieldNames));
    }

    /**
     * 按字段名写值；字段为空或不在行结构中时不写
     */
    public static void setRowXValue(kd.bos.algox.RowX rowX, String field, Object value, RowMeta rowMeta) {
        // A null field gives -1 without any lookup.
        int index = field == null ? -1 : rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            rowX.set(index, value);
        }
    }

    /**
     * The message is stored as it is, with no status prefix.
     */
    public static void updateCacheMessage(DistributeCache cache, Long requestId, String message) {
        cache.put(KEY + requestId, message);
    }

    /**
     * @param warning 有失败的组织
     */
    public static void updateCacheSuccessMessage(DistributeCache cache, Long requestId, String message, boolean warning) {
        // Example: requestId 42, message "done" and warning true store "warning:done" under
        // "FAF|42".
        cache.put(KEY + requestId, (warning ? "warning:" : "success:") + message);
    }

    public static void updateCacheErrorMessage(DistributeCache cache, Long requestId, String message) {
        cache.put(KEY + requestId, "error:" + message);
    }
}
