/*
 * Updates the entries of a single task, found by task id or, when that is missing, by request id
 * plus one org-period pair. Each SubTaskInfo is matched to an entry by seq. It is then updated or
 * created through SubTaskService, and the task is saved inside a required transaction opened for
 * that entry alone. If no task matches, the lookup throws before any entry is touched.
 */
package kd.macc.faf.management.exec.executor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * 分录update执行器
 */
public class UpdateTaskManagementExecutor extends TaskManagementExecutor<UpdateTaskParam> {


    @Override
    public Object execute(UpdateTaskParam updateTaskParam) {
        // 1.查询任务
        DynamicObject taskDy = getExistTaskByParam(updateTaskParam);
        // 2.更新分录
        executeSubEntry(updateTaskParam.getSubTaskInfos(), updateTaskParam.getSubTaskCount(), taskDy);
        return null;
    }

    /**
     * The task is saved after every entry, so each save carries all changes made to the task so
     * far in this loop.
     */
    private void executeSubEntry(List<SubTaskInfo> subTaskInfos, int subTaskCount, DynamicObject taskDy) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            // 查找对应的分录
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            Optional<DynamicObject> subTaskEntryOption = subTaskEntry.stream()
                    .filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
            //  每个分录在事务中处理并保存
            try (TXHandle h = TX.required()) {
                if (subTaskEntryOption.isPresent()) {
                    subTaskService.updateSubTask(subTaskInfo, subTaskCount, taskDy, subTaskEntryOption.get());
                } else {
                    subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                    // subtaskcount is set only when a new entry is created; updates hand the count
                    // to SubTaskService instead.
                    taskDy.set("subtaskcount", subTaskCount);
                }
                TaskManagementDataHelper.saveTask(new DynamicObject[]{taskDy});
            } catch (Exception e) {
                // Only the message is kept, and the loop stops at the first failing entry.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private DynamicObject getExistTaskByParam(UpdateTaskParam updateTaskParam) {
        // 查询任务
        QueryTaskParam queryTaskParam = TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        Long taskId = updateTaskParam.getTaskId();
        // A positive task id takes precedence; null, zero or a negative id falls back to the
        // request and org-period lookup.
        if (taskId != null && taskId > 0) {
            queryTaskParam.setTaskIds(Collections.singletonList(taskId));
        } else {
            OrgPeriodCombBO orgPeriodCombBO = OrgPeriodCombBO.of(updateTaskParam.getOrgId(), updateTaskParam.getPeriodId());
            queryTaskParam.setRequestId(updateTaskParam.getRequestId());
            queryTaskParam.setOrgPeriodIds(Collections.singletonList(orgPeriodCombBO));
        }
        DynamicObject[] existTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        if (ArrayUtils.isEmpty(existTaskDys)) {
            throw new TaskExecuteException(String.format(ResManager.loadKDString("当前更新的任务不存在,更新任务参数为 : %s。", "UpdateTaskManagementExecutor_2", "macc-faf-business"), updateTaskParam));
        }
        // When several tasks match, only the first one returned is updated.
        return existTaskDys[0];
    }
}
