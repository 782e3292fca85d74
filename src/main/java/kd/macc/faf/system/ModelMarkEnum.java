package kd.macc.faf.system;

/**
 * 分析模型标记
 */
public enum ModelMarkEnum {
    /**
     * dimhash 清空升级
     */
    DIMHASHV1
}
