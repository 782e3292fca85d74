/*
 * Validates and prepares a request that updates the sub-tasks of one fetch task, on top of the
 * generic task processor built here with the UPDATE operation type. checkParam identifies the task
 * either by a positive task id or, failing that, by positive request, org and period ids. It then
 * checks the sub-task count and each sub-task's status and index, and reports the first problem
 * found. beforeExecute shortens long sub-task comments in place, and this processor never asks for
 * distribution.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 取数任务单据请求（更新处理类）
 */
public class UpdateTaskManagementProcessor extends TaskManagementProcessor<UpdateTaskParam> {

    private static final Log logger = LogFactory.getLog(UpdateTaskManagementProcessor.class);

    public UpdateTaskManagementProcessor () {
        super(TaskOptTypeEnum.UPDATE);
    }

    /**
     * 校验请求参数
     */
    @Override
    ParamCheckResult checkParam(UpdateTaskParam updateTaskParam) {

        // The whole request is logged through toString before any check, so rejected requests are
        // recorded too.
        logger.info(String.format("[UpdateTaskManagementProcessor - checkParam - 取数任务更新请求参数] registerTaskParam : %s", updateTaskParam.toString()));

        Long taskId = updateTaskParam.getTaskId();
        Long requestId = updateTaskParam.getRequestId();
        Long orgId = updateTaskParam.getOrgId();
        Long periodId = updateTaskParam.getPeriodId();
        // A positive task id is enough on its own. Only when it is null or not positive must the
        // request, org and period ids all be positive, checked in that order. Example: taskId 0,
        // requestId 5, orgId 0 is rejected for the org id.
        if (taskId == null || taskId <= 0L) {
            if (requestId == null || requestId <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("任务请求id不合法。",
                        "UpdateTaskManagementProcessor_3", "macc-faf-business"));
            }
            if (orgId == null || orgId <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("组织id不合法。",
                        "UpdateTaskManagementProcessor_4", "macc-faf-business"));
            }
            if (periodId == null || periodId <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("期间id不合法。",
                        "UpdateTaskManagementProcessor_5", "macc-faf-business"));
            }
        }

        int subTaskCount = updateTaskParam.getSubTaskCount();
        // At least one sub-task is required, and this count is also the upper bound for every
        // sub-task index checked below.
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。",
                    "UpdateTaskManagementProcessor_0", "macc-faf-business"));
        }

        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        if (CollectionUtils.isEmpty(subTaskInfos)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。",
                    "UpdateTaskManagementProcessor_8", "macc-faf-business"));
        }

        // Returns on the first bad entry, so only one error is reported even when several
        // sub-tasks are invalid.
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            // 任务状态
            String subTaskStatus = subTaskInfo.getSubTaskStatus();
            if (StringUtils.isBlank(subTaskStatus)) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。",
                        "UpdateTaskManagementProcessor_1", "macc-faf-business"));
            }
            // The lookup result is discarded; an unknown code shows up only as an exception, whose
            // message becomes the rejection text.
            try {
                // 枚举值校验
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception ex) {
                return ParamCheckResult.of(false, ex.getMessage());
            }

            // 子任务索引
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            // Indexes are 1-based and inclusive. With subTaskCount 3, indexes 1 to 3 pass and 0 or
            // 4 fail; repeated indexes are not checked.
            if (subTaskIndex < 1 || subTaskIndex > subTaskCount) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。",
                        "UpdateTaskManagementProcessor_2", "macc-faf-business"));
            }
        }

        return ParamCheckResult.of(true, "");

    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<UpdateTaskParam> beforeWrapperParam) {
        UpdateTaskParam updateTaskParam = beforeWrapperParam.getParam();
        for (SubTaskInfo subTaskInfo : updateTaskParam.getSubTaskInfos()) {
            String subTaskComment = subTaskInfo.getSubTaskComment();
            // Comments over 1024 characters are cut to their first 1024 on the request's own
            // SubTaskInfo objects; blank or shorter ones stay as they are. The loop needs a
            // non-null sub-task list, which checkParam also requires.
            if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskInfo.setSubTaskComment(subTaskComment.substring(0, 1024));
            }
        }
    }

    @Override
    protected boolean isTriggerDistribute(UpdateTaskParam param) {
        // Update requests always answer false, whatever the parameter holds.
        return false;
    }
}
