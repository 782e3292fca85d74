/*
 * Registers fetch tasks. Unless the request is forced, it first refuses when unfinished tasks
 * exist for the same model and org-periods. It then builds one new task per org-period pair, saves
 * them all in one call and answers with their primary keys. The unfinished check reuses the query
 * path by building a QueryTaskParam through TaskParamFactory.
 */
package kd.macc.faf.management.exec.executor;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * 登记执行器：每个组织期间登记一个待执行的任务，回复任务id
 */
public class RegisterTaskManagementExecutor extends TaskManagementExecutor<RegisterTaskParam> {

    @Override
    public Object execute(RegisterTaskParam registerTaskParam) {
        if (!registerTaskParam.isForce()) {
            checkUnfinishedTask(registerTaskParam);
        }
        // Tasks are built in the order of the org-period list, and every task gets the same
        // request id, model, types, creator and business fields.
        DynamicObject[] taskDys = registerTaskParam.getOrgPeriodIds().stream().map(orgPeriod -> {
            DynamicObject taskDy = BusinessDataServiceHelper.newDynamicObject(TaskManagementDataHelper.TASK_ENTITY);
            taskDy.set("requestid", registerTaskParam.getRequestId());
            // Throws NumberFormatException for a null or non-numeric model id before anything is
            // saved.
            taskDy.set("model_id", Long.valueOf(registerTaskParam.getAnaModelId()));
            taskDy.set("org_id", orgPeriod.getOrgId());
            taskDy.set("period_id", orgPeriod.getPeriodId());
            taskDy.set("tasktype", registerTaskParam.getTaskType());
            taskDy.set("taskexectype", registerTaskParam.getTaskExecType());
            taskDy.set("creator", registerTaskParam.getCreatorId());
            taskDy.set("businesskey", registerTaskParam.getBusinessKey());
            taskDy.set("businessinfo", registerTaskParam.getBusinessInfo());
            return taskDy;
        }).toArray(DynamicObject[]::new);
        TaskManagementDataHelper.saveTask(taskDys);
        // Keys are read after saving and returned in the same order as the org-period pairs.
        return Arrays.stream(taskDys).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * 同模型同组织期间已有未完成（待执行、执行中）的任务时，回复 TO_CONFIRM 由用户确认是否强制登记
     */
    private void checkUnfinishedTask(RegisterTaskParam registerTaskParam) {
        // The query parameter is obtained from the factory for the QUERY operation and then filled
        // by hand.
        QueryTaskParam queryTaskParam = TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setAnaModelId(registerTaskParam.getAnaModelId());
        queryTaskParam.setOrgPeriodIds(registerTaskParam.getOrgPeriodIds());
        queryTaskParam.setTaskStatuses(Arrays.asList(SubTaskStatusEnum.TODO.getCode(), SubTaskStatusEnum.PROCESSING.getCode()));
        DynamicObject[] unfinishedDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        if (unfinishedDys.length > 0) {
            String orgPeriods = Arrays.stream(unfinishedDys)
                    .map(taskDy -> taskDy.getString("org.number") + "/" + taskDy.getString("period.number")).collect(Collectors.joining("、"));
            throw new TaskExecuteException(TaskResultCodeEnum.TO_CONFIRM, String.format(ResManager.loadKDString(
                    "组织期间%s已有未完成的取数任务，是否继续取数？", "RegisterTaskManagementExecutor_0", "macc-faf-business"), orgPeriods));
        }
    }
}
