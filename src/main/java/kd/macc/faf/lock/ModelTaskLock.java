/*
 * Wraps distributed DLock instances that guard a model: one model-wide key in MODEL mode, or one
 * key per organisation for a period in ORG_PERIOD mode. create fills the fields and builds the
 * lock set once in init. tryLock then acquires every cached lock and also checks through
 * DLockHelper that no lock of the other kind is held for the model, releasing everything on
 * failure. unlock releases all cached locks. existsLock inspects every current DLock key to report
 * whether the model or any of its org-period keys is taken.
 */
package kd.macc.faf.lock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.helper.DLockHelper;

/**
 * DLock 封装：多个锁封装成类
 */
public final class ModelTaskLock {
    private static final Log logger = LogFactory.getLog(ModelTaskLock.class);

    /**
     * 锁对象缓存
     */
    private final Map<String, DLock> dLockMap = new HashMap<>(16);

    /**
     * 模型标识
     */
    private String detailEntityNum;

    /**
     * 模型ID
     */
    private Long modelId;

    /**
     * 组织
     */
    private Long[] orgIds;

    /**
     * 期间
     */
    private Long periodId;

    /**
     * 锁类型
     */
    private ModelLockType lockType = ModelLockType.MODEL;

    /**
     * Private so that instances come only from the factory, which validates the input and fills
     * dLockMap.
     */
    private ModelTaskLock(){

    }

    /**
     * 创建锁对象<br/>
     * 锁类型为{@linkplain ModelLockType#MODEL}<br/>
     * @param detailEntityNum 模型标识
     * @param modelId 模型ID
     * @return 锁对象
     */
    public static ModelTaskLock create(String detailEntityNum, Long modelId) {
        // An empty entity number or a null model id is rejected before any lock key is built.
        if (StringUtils.isEmpty(detailEntityNum) || modelId == null) {
            throw new KDBizException("DLock params is invalid");
        }
        ModelTaskLock lock = new ModelTaskLock();
        lock.detailEntityNum = detailEntityNum;
        lock.modelId = modelId;
        lock.lockType = ModelLockType.MODEL;
        // init must run after the fields are set, because every lock key is derived from them.
        lock.init();
        return lock;
    }

    private void init() {
        // 创建锁对象
        if (ModelLockType.ORG_PERIOD == lockType) {
            // There is one key per org id; duplicate org ids collapse into a single map entry.
            Map<Long, String> lockKeyMap = getOrgPeriodLockKey();
            for (String lockKey : lockKeyMap.values()) {
                dLockMap.put(lockKey, DLock.create(lockKey, lockKey));
            }
        } else if (ModelLockType.MODEL == lockType) {
            String lockKey = getModelLockKey();
            dLockMap.put(lockKey, DLock.create(lockKey, lockKey));
        }
    }

    /**
     * 尝试全部加锁
     * @param timeoutMillis 超时时间（毫秒）
     * @return 加锁结果
     */
    public boolean tryLock(long timeoutMillis) {
        if (ModelLockType.ORG_PERIOD == lockType) {
            boolean success = true;
            // One deadline is shared by all org locks, and each lock gets only the time left. For
            // example, with 3000 ms and 1200 ms spent on the first lock, the second gets about
            // 1800 ms.
            final long start = System.currentTimeMillis();
            try{
                // 尝试锁组织期间分锁
                for (Map.Entry<String, DLock> entry : dLockMap.entrySet()) {
                    if (!doLock(entry.getValue(), start + timeoutMillis - System.currentTimeMillis())) {
                        success = false;
                        break;
                    }
                }
                // Even with every org lock held, an existing model lock on the same entity makes
                // the attempt fail.
                if (success && DLockHelper.existsMLock(detailEntityNum)) {
                    success = false;
                }
                return success;
            }finally {
                // On failure every cached lock is released, including those acquired earlier in
                // this loop.
                if (!success) {
                    unlock();
                }
            }
        } else if (ModelLockType.MODEL == lockType) {
            boolean success = false;
            String modelLockKey = getModelLockKey();
            try{
                // 尝试锁模型
                if (doLock(dLockMap.get(modelLockKey), timeoutMillis) && !DLockHelper.existsMOPLock(modelId)) {
                    success = true;
                }
            }finally {
                if (!success) {
                    unlock();
                }
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * 执行锁
     * @param lock 锁
     * @param remain 剩余时间
     * @return 执行结果
     */
    private boolean doLock(DLock lock, long remain) {
        // A missing lock or a spent deadline fails without calling DLock, so a timeout of zero or
        // less always fails.
        if(lock == null || remain <= 0) {
            return false;
        }
        return lock.tryLock(remain);
    }

    /**
     * 是否存在锁
     * @return 是否存在锁
     */
    public boolean existsLock() {
        return existsLock(null);
    }

    /**
     * 是否存在锁
     * @param lockedOrgIds 锁组织ID集合
     * @return 是否存在锁
     */
    public boolean existsLock(List<Long> lockedOrgIds) {
        // These are the keys of all locks that DLock reports, not only those held by this
        // instance.
        Set<String> allLockKeySet = DLock.getAllLockInfo().keySet();
        String modelLockKey = getModelLockKey();
        if (allLockKeySet.contains(modelLockKey)) {
            return true;
        }
        boolean anyOrgLocked = false;
        Map<Long, String> lockKeyMap = getOrgPeriodLockKey();
        for (Map.Entry<Long, String> entry : lockKeyMap.entrySet()) {
            if (allLockKeySet.contains(entry.getValue())) {
                anyOrgLocked = true;
                // Collects every locked org id instead of stopping at the first hit.
                if (lockedOrgIds != null) {
                    lockedOrgIds.add(entry.getKey());
                }
            }
        }
        if (anyOrgLocked) {
            return true;
        }

        // 模型锁需判断
        // 是否存在其他的组织锁
        if (ModelLockType.MODEL == lockType) {
            // In model mode, any org-period lock of this model blocks, matched by key prefix.
            String orgPeriodLockKeyPrefix = DLockHelper.getMOPLockKeyPrefix(modelId);
            for (String lockedKey : allLockKeySet) {
                if (lockedKey.startsWith(orgPeriodLockKeyPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取模型锁标识
     * @return 模型锁标识
     */
    private String getModelLockKey() {
        return DLockHelper.getMLockKey(detailEntityNum);
    }

    /**
     * 获取组织期间锁标识
     * @return 组织期间锁标识
     */
    private Map<Long, String> getOrgPeriodLockKey() {
        // MODEL locks have no org-period keys, and returning early avoids reading orgIds, which is
        // unset in that mode.
        if (ModelLockType.ORG_PERIOD != lockType) {
            return new HashMap<>(0);
        }
        Map<Long, String> lockKeyMap = new LinkedHashMap<>(16);
        for(Long orgId : orgIds) {
            lockKeyMap.put(orgId, DLockHelper.getMOPLockKey(modelId, orgId, periodId));
        }
        return lockKeyMap;
    }

    /**
     * 释放全部锁
     */
    public void unlock() {
        // Unlock errors are logged and swallowed, so one failing lock does not stop the release of
        // the rest.
        for (DLock lock : dLockMap.values()) {
            if (lock == null) {
                continue;
            }
            try {
                lock.unlock();
            } catch (Exception e) {
                logger.error("DLock unlock error", e);
            }
        }
    }

}
