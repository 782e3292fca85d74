/*
 * Decides whether data for a model, organization and period may be collected again by looking in
 * pa_dataadjust for adjustment documents that block it.
 */
package kd.macc.faf.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据调整工具
 */
public final class DataAdjustUtils {

    /**
     * 审核中
     */
    private static final String BILL_IN_PROCESS = "B";

    /**
     * 未执行
     */
    private static final String NOT_ADJUSTED = "1";

    private DataAdjustUtils() {
    }

    /**
     * 模型在该组织、期间没有流程中未执行的调整单时才允许重新取数
     */
    public static boolean allowReCollectData(Long modelId, Long periodId, Long orgId) {
        QFilter filter = new QFilter("analysismodel", "=", modelId).and("createorg", "=", orgId).and("period", "=", periodId)
            .and("billstatus", "=", BILL_IN_PROCESS).and("adjuststatus", "=", NOT_ADJUSTED);
        // A single matching document with billstatus B and adjuststatus 1 is enough to refuse.
        // Documents in any other state do not block.
        return !QueryServiceHelper.exists("pa_dataadjust", filter.toArray());
    }
}
