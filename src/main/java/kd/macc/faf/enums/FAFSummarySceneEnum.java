package kd.macc.faf.enums;

/**
 * 汇总场景
 */
public enum FAFSummarySceneEnum {
    /**
     * 数据获取后汇总
     */
    SYNC_DATA,
    /**
     * 数据导入后汇总
     */
    IMPORT_DATA
}
