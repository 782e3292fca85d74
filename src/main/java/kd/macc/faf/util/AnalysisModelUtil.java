/*
 * Derives entity numbers for a model's data tables from its tablenumber. The summary entity uses
 * the tablenumber unchanged and the detail entity appends _d, so tablenumber abc gives abc and
 * abc_d.
 */
package kd.macc.faf.util;

/**
 * 分析模型数据表实体编码
 */
public final class AnalysisModelUtil {

    private static final String DETAIL_SUFFIX = "_d";

    private AnalysisModelUtil() {
    }

    /**
     * 汇总表实体编码：即模型的 tablenumber
     */
    public static String buildEntityNumber(String tablenumber) {
        return tablenumber;
    }

    /**
     * 明细表实体编码：汇总表实体编码加后缀 _d
     */
    public static String buildDetailEntityNumber(String tablenumber) {
        return buildEntityNumber(tablenumber) + DETAIL_SUFFIX;
    }

    /**
     * 分表实体：模型数据表不分表
     */
    public static boolean isShardingEntity(String entityNumber) {
        return false;
    }
}
