/*
 * Runs as a scheduled task that drops an analysis model's data table. It clears the model's table
 * number and name and deletes the model's period lock records. Progress is reported at 0, 20 and
 * 90 percent. Any exception is logged in execute and reported as an errorNotice that carries the
 * exception message for 3000. A successful run ends with a successNotice for 1000.
 */
package kd.macc.faf.system;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 删除分析模型对应数据表
 */
public class AnalysisModelDroptableTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AnalysisModelDroptableTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            feedbackProgress(0, ResManager.loadKDString("开始删除数据表", "AnalysisModelDroptableTask_0", "macc-faf-business"), null);
            dealMainBusi(params);
        } catch (Exception ex) {
            logger.error("execute error", ex);
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("删除数据表失败:%s,请联系管理员。", "AnalysisModelDroptableTask_1", "macc-faf-business"), ex.getMessage()),
                    3000);
        }
    }

    private void dealMainBusi(Map<String, Object> params) {
        // params must hold "modelId" as a Long; a missing key or other type fails here and is
        // reported through execute's catch.
        Long pkvalue = (Long)params.get("modelId");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(pkvalue, "pa_analysismodel");
        String tableNumber = model.getString("tablenumber");
        String tableName = model.getString("tablename");
        feedbackProgress(20, ResManager.loadKDString("正在删除数据表", "AnalysisModelDroptableTask_2", "macc-faf-business"), null);
        IDataMapEntry<FAFSyncLogStatusEnum, String> result =
                FAFTableUtil.createOrDropTable(pkvalue, FAFWorkTaskTypeEnum.Drop_Table_Task, tableNumber, tableName, Boolean.FALSE, false);
        // A null result or any status other than SUCCESS stops the task before the model is
        // changed, so the model still names its table after a failed drop.
        if (result == null || FAFSyncLogStatusEnum.SUCCESS != result.getKey()) {
            throw new KDBizException(result == null ? "result is null" : result.getValue());
        }
        feedbackProgress(90, ResManager.loadKDString("数据表删除完毕，请等待更新分析模型状态",
                "AnalysisModelDroptableTask_3", "macc-faf-business"), null);
        // 更新分析模型
        model.set("tablenumber", null);
        model.set("tablename", null);
        SaveServiceHelper.update(model);
        // 删除成功需要删除期间锁定记录
        DB.execute(DBRoute.of("fias"), "delete from t_pa_accperiodlock where fanalysismodelid = ?", new Object[] {pkvalue});
        wrapFeedBack(true, "successNotice",
                ResManager.loadKDString("删除数据表成功。", "AnalysisModelDroptableTask_4", "macc-faf-business"), 1000);
    }

    /**
     * Sends success, msgType and msg as custom task data; showTime is left out when null.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }

        feedbackCustomdata(result);
    }
}
