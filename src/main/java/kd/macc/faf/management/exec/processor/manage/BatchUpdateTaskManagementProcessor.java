/*
 * Validates and pre-processes a batch sub-task update by reusing the single-update processor. It
 * first requires a positive request id. It then converts the batch parameter into an update
 * parameter and hands both checking and pre-processing to that processor, so both request types
 * follow the same sub-task rules.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 取数任务单据请求（批量更新处理类）：请求id必填，子任务的校验与预处理同更新
 */
public class BatchUpdateTaskManagementProcessor extends TaskManagementProcessor<BatchUpdateTaskParam> {

    /**
     * Supplies the shared rules. Its package-private checkParam and protected beforeExecute can be
     * called here because both classes are in one package.
     */
    private final UpdateTaskManagementProcessor updateProcessor = new UpdateTaskManagementProcessor();

    public BatchUpdateTaskManagementProcessor() {
        super(TaskOptTypeEnum.BATCH_UPDATE);
    }

    @Override
    ParamCheckResult checkParam(BatchUpdateTaskParam batchUpdateTaskParam) {
        Long requestId = batchUpdateTaskParam.getRequestId();
        // A null, zero or negative id such as -1 fails with the message below, and the update
        // rules are not run.
        if (requestId == null || requestId <= 0L) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务请求id不合法。",
                    "BatchUpdateTaskManagementProcessor_0", "macc-faf-business"));
        }
        return updateProcessor.checkParam(asUpdateParam(batchUpdateTaskParam));
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<BatchUpdateTaskParam> beforeWrapperParam) {
        updateProcessor.beforeExecute(new BeforeWrapperParam<>(asUpdateParam(beforeWrapperParam.getParam())));
    }

    /**
     * 与批量参数共用子任务信息的更新参数；任务id只是占位，使更新的校验跳过组织期间（批量按请求id找任务）
     */
    private static UpdateTaskParam asUpdateParam(BatchUpdateTaskParam batchUpdateTaskParam) {
        UpdateTaskParam updateTaskParam = new UpdateTaskParam();
        // Long.MAX_VALUE is positive, so any positive-id test on the task id passes.
        updateTaskParam.setTaskId(Long.MAX_VALUE);
        updateTaskParam.setRequestId(batchUpdateTaskParam.getRequestId());
        updateTaskParam.setSubTaskCount(batchUpdateTaskParam.getSubTaskCount());
        updateTaskParam.setSubTaskInfos(batchUpdateTaskParam.getSubTaskInfos());
        return updateTaskParam;
    }
}
