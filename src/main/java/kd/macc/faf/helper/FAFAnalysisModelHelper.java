/*
 * Tells whether an analysis model's data table carries the dimension hash field, either from a
 * loaded model or by its id.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 分析模型工具
 */
public final class FAFAnalysisModelHelper {

    private FAFAnalysisModelHelper() {
    }

    /**
     * 模型已升级：数据表带维度哈希（dimhash）字段
     */
    public static boolean isModelNewVersion(DynamicObject model) {
        String tableNumber = model.getString("tablenumber");
        // A missing or empty table number means false, without checking metadata.
        return tableNumber != null && !tableNumber.isEmpty()
            && AnalysisModelHashUtil.isModelContainsDimHash(AnalysisModelUtil.buildDetailEntityNumber(tableNumber));
    }

    public static boolean isModelNewVersion(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // An id with no model in the cache gives false.
        return model != null && isModelNewVersion(model);
    }
}
