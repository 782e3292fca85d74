/*
 * Applies a function to the dimension of each model entry whose necessity_dim matches a
 * DimensionNecessityEnum code. The results are collected, keyed by that enum constant.
 */
package kd.macc.faf.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;

/**
 * 分析模型维度工具
 */
public final class DimensionDyUtil {

    private DimensionDyUtil() {
    }

    /**
     * 对模型的每个必要维度（组织、期间、科目）执行 function，入参为维度（pa_dimension）
     * @return 必要维度 - function 结果
     */
    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(Long modelId, Function<DynamicObject, T> function) {
        // The EnumMap iterates in the enum's declaration order, whatever order the model's entries
        // have.
        Map<DimensionNecessityEnum, T> result = new EnumMap<>(DimensionNecessityEnum.class);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // Entries without a matching code are skipped. If two entries share a code, the later
        // entry's result replaces the earlier one.
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            String necessity = entry.getString("necessity_dim");
            for (DimensionNecessityEnum necessityEnum : DimensionNecessityEnum.values()) {
                if (necessityEnum.getCode().equals(necessity)) {
                    result.put(necessityEnum, function.apply(entry.getDynamicObject("dimension")));
                }
            }
        }
        return result;
    }
}
