package kd.macc.faf.util;

/**
 * 分析模型维度哈希
 */
public final class AnalysisModelHashUtil {

    private AnalysisModelHashUtil() {
    }

    /**
     * 实体是否包含 dimhash 字段
     */
    public static boolean isModelContainsDimHash(String entityNumber) {
        return CustomizedDynamicFormBuilderUtil.judgeExistField(entityNumber, "dimhash");
    }
}
