/*
 * Keys the per-module stores of DistributeCache; there is only one module.
 */
package kd.macc.faf.cache;

/**
 * 缓存模块
 */
public enum IDataCacheModule {
    FAF
}
