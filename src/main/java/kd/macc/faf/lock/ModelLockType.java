package kd.macc.faf.lock;

/**
 * 模型锁类型<br/>
 */
public enum ModelLockType {

    /**
     * 模型锁<br/>
     * 整个模型其他操作都不能执行
     */
    MODEL,

    /**
     * 组织期间锁<br/>
     * 只锁模型下指定组织期间的操作
     */
    ORG_PERIOD
}
