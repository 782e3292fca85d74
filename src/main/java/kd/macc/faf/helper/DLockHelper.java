package kd.macc.faf.helper;

import kd.bos.dlock.DLock;

/**
 * 分析模型锁标识<br/>
 * 模型锁（M）锁住整个模型，组织期间锁（MOP）锁住模型下的一个组织期间
 */
public final class DLockHelper {

    private static final String M_LOCK = "faf/M/";

    private static final String MOP_LOCK = "faf/MOP/";

    private DLockHelper() {
    }

    /**
     * 模型锁标识
     * @param detailEntityNumber 模型明细表标识
     * @return 锁标识
     */
    public static String getMLockKey(String detailEntityNumber) {
        return M_LOCK + detailEntityNumber;
    }

    /**
     * 组织期间锁标识
     * @param modelId 模型ID
     * @param orgId 组织ID
     * @param periodId 期间ID
     * @return 锁标识
     */
    public static String getMOPLockKey(Long modelId, Long orgId, Long periodId) {
        // Model 12, org 3 and period 7 give faf/MOP/12/3/7.
        return getMOPLockKeyPrefix(modelId) + orgId + "/" + periodId;
    }

    /**
     * 模型下全部组织期间锁的标识前缀（以分隔符结尾，模型12不匹配模型123）
     * @param modelId 模型ID
     * @return 锁标识前缀
     */
    public static String getMOPLockKeyPrefix(Long modelId) {
        return MOP_LOCK + modelId + "/";
    }

    /**
     * 是否存在模型锁
     */
    public static boolean existsMLock(String detailEntityNumber) {
        // Looks for the exact key among all locks currently held.
        return DLock.getAllLockInfo().containsKey(getMLockKey(detailEntityNumber));
    }

    /**
     * 是否存在模型下任一组织期间锁
     */
    public static boolean existsMOPLock(Long modelId) {
        String prefix = getMOPLockKeyPrefix(modelId);
        // Any org period lock of this model counts, found by prefix over all held lock keys.
        return DLock.getAllLockInfo().keySet().stream().anyMatch(key -> key.startsWith(prefix));
    }
}
