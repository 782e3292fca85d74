/*
 * Applies a batch of sub-task updates to every task found for the request id, all inside one
 * required transaction. Each SubTaskInfo is matched to a task entry by seq. A match is updated
 * through SubTaskService; otherwise a new entry is created and the task's subtaskcount is set. All
 * tasks are saved together at the end, and any failure, including finding no task, surfaces as a
 * KDBizException carrying the original message.
 */
package kd.macc.faf.management.exec.executor;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * 分录update执行器
 */
public class BatchUpdateTaskManagementExecutor extends TaskManagementExecutor<BatchUpdateTaskParam> {


    @Override
    public Object execute(BatchUpdateTaskParam updateTaskParam) {
        // A single transaction handle spans the load, all entry changes and the final save.
        try (TXHandle h = TX.required()) {
            createOrUpdateSubTask(updateTaskParam);
        } catch (Exception e) {
            // Only the message is kept, so the original exception type and stack trace are lost to
            // the caller.
            throw new KDBizException(e.getMessage());
        }
        return null;
    }

    private void createOrUpdateSubTask(BatchUpdateTaskParam updateTaskParam) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObject[] taskDys = getExistTaskByParam(updateTaskParam);
        for (DynamicObject taskDy : taskDys) {
            DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
            for (SubTaskInfo subTaskInfo : updateTaskParam.getSubTaskInfos()) {
                // 查找对应的分录
                int subTaskIndex = subTaskInfo.getSubTaskIndex();
                Optional<DynamicObject> subTaskEntryOption = subTaskEntry.stream()
                        .filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
                if (subTaskEntryOption.isPresent()) {
                    subTaskService.updateSubTask(subTaskInfo, updateTaskParam.getSubTaskCount(), taskDy, subTaskEntryOption.get());
                } else {
                    //  创建
                    subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                    // subtaskcount is written here only when an entry is created; updates pass the
                    // count to SubTaskService instead.
                    taskDy.set("subtaskcount", updateTaskParam.getSubTaskCount());
                }
            }
        }
        // One save after all tasks are changed, so nothing is written before every entry has been
        // processed.
        TaskManagementDataHelper.saveTask(taskDys);
    }

    private DynamicObject[] getExistTaskByParam(BatchUpdateTaskParam updateTaskParam) {
        // 查询任务
        QueryTaskParam queryTaskParam = TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setRequestId(updateTaskParam.getRequestId());
        DynamicObject[] existTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        if (ArrayUtils.isEmpty(existTaskDys)) {
            // Finding no task is an error rather than a silent no-op.
            throw new TaskExecuteException(String.format(ResManager.loadKDString("当前更新的任务不存在,更新任务参数为 : %s。", "UpdateTaskManagementExecutor_2", "macc-faf-business"), updateTaskParam));
        }
        return existTaskDys;
    }
}
