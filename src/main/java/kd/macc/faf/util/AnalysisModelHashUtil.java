/*
 * Computes a per-row hash over an analysis model's dimension values and checks whether an entity
 * has a dimhash field. queryModelHashDimension gives the dimension numbers: every non-period
 * dimension, ordered by dimension id. calculateDimHash(Row, List) reads the row's values in that
 * order and MD5-hashes their joined text. Hashes from two rows match only when both were built
 * from the same ordered list.
 */
package kd.macc.faf.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;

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

    /**
     * 行的维度哈希：按给定维度顺序取值
     */
    public static String calculateDimHash(Row row, List<String> dimensions) {
        // Values are taken in the list's order, so the same row hashed with a differently ordered
        // list gives a different hash.
        return calculateDimHash(dimensions.stream().map(row::get).toArray());
    }

    /**
     * 维度值的哈希：各值文本以逗号相连后的 MD5（十六进制），空值为空串
     */
    public static String calculateDimHash(Object[] values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            // Every value, the last one included, is followed by a comma, and null becomes empty
            // text, so the values 7 and null become the text "7,,".
            text.append(value == null ? "" : value).append(',');
        }
        try {
            StringBuilder hex = new StringBuilder(32);
            // Each of the 16 digest bytes is written as two lowercase hex digits, so the result is
            // always 32 characters long.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps a checked exception that
            // should not arise.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 参与哈希的维度编码：期间维以外的维度，按维度 id 排序
     */
    public static List<String> queryModelHashDimension(DynamicObject model) {
        // Entries whose necessity_dim equals the period code are dropped. Sorting by dimension id,
        // not by entry order, keeps the list the same when the model's entries are reordered.
        return model.getDynamicObjectCollection("dimension_entry").stream()
                .filter(entry -> !DimensionNecessityEnum.PERIOD.getCode().equals(entry.getString("necessity_dim")))
                .map(entry -> entry.getDynamicObject("dimension"))
                .sorted(Comparator.comparingLong(dim -> dim.getLong("id")))
                .map(dim -> dim.getString("number")).collect(Collectors.toList());
    }

    public static List<String> queryModelHashDimension(Long modelId) {
        return queryModelHashDimension(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"));
    }
}
