package kd.macc.faf.datasync.util;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;

/**
 * 取数工具
 */
public final class FAFDataSyncUtil {

    private FAFDataSyncUtil() {
    }

    /**
     * 模型数据表中给定字段的行结构
     */
    public static RowMeta getModelRowMeta(String entityNumber, Set<String> fieldNames) {
        return ORM.create().createRowMeta(entityNumber, String.join(",", fieldNames));
    }
}
