/*
 * Fills in one check report. It re-evaluates each checked condition of the report's rule against
 * the report and rebuilds the result entry rows. It then sets the overall result, log and tips,
 * saves the record, and reports to the callback. The callback must be set before run, because it
 * is called on every path. Errors during evaluation or saving do not escape; they become an onFail
 * call carrying the first error message.
 */
package kd.macc.faf.bservice.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 生成一份数据校验报告的结果：逐个刷新勾选的校验条件，保存结果后回调完成或失败
 */
public class DataCheckReportRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(DataCheckReportRunnable.class);

    private final DataSyncModel model;

    private final DataCheckReport report;

    private ICheckReportCallBack callBack;

    public DataCheckReportRunnable(DataSyncModel model, DataCheckReport report) {
        this.model = model;
        this.report = report;
    }

    public void setCallBack(ICheckReportCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        DynamicObject dynamic = report.getDynamic();
        String failure = null;
        try {
            // Starts at PASS and only ever rises. The enum's declaration order (PASS, WARNING,
            // ERROR, FAIL) is the severity order that compareTo uses.
            DataCheckResultEnum result = DataCheckResultEnum.PASS;
            StringBuilder log = new StringBuilder();
            StringBuilder tips = new StringBuilder();
            DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("resultentry");
            // Old result rows are cleared first, so a rerun replaces the rows rather than adding
            // to them.
            entry.clear();
            for (DataCheckRuleCondition condition : report.getCheckRule().getCheckedConditions()) {
                condition.refresh(report);
                DataCheckResultEnum conditionResult = DataCheckResultEnum.getEnumByCode(condition.getConditioncheckresult());
                // Unknown condition codes, which give null, are skipped. For example, conditions
                // WARNING then ERROR give ERROR, and ERROR then PASS stays ERROR.
                if (conditionResult != null && conditionResult.compareTo(result) > 0) {
                    result = conditionResult;
                }
                log.append(condition.getChecklog());
                // Each non-empty tip is followed by a full-width semicolon; empty tips add
                // nothing.
                tips.append(condition.getTipstext().isEmpty() ? "" : condition.getTipstext() + "；");
                DynamicObject row = entry.addNew();
                row.set("checkcondition", condition.getCheckconditionId());
                row.set("checkconditiondesc", condition.getCheckconditionDesc());
                row.set("conditioncheckresult", condition.getConditioncheckresult());
                row.set("checkcondition_tag", condition.getCheckconditionTagText());
            }
            dynamic.set("checkresult", result.getCode());
            dynamic.set("checklog", log.toString());
            dynamic.set("tipstext", tips.toString());
        } catch (Exception ex) {
            logger.error("faf-datacheck report erro", ex);
            failure = ex.getMessage();
            dynamic.set("checkresult", DataCheckResultEnum.FAIL.getCode());
            dynamic.set("checklog", failure);
        }
        // The save runs even after an evaluation failure, so the FAIL result is stored.
        try {
            SaveServiceHelper.save(new DynamicObject[] {dynamic});
        } catch (Exception ex) {
            logger.error("faf-datacheck report save erro", ex);
            // Keeps the first error: an evaluation error wins over a later save error.
            failure = failure == null ? ex.getMessage() : failure;
        }
        if (failure == null) {
            callBack.onFinish(report);
        } else {
            callBack.onFail(report, failure);
        }
    }
}
