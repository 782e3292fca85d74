/*
 * Writes request sub-task data onto sub-task entry rows. createSubTask builds a new row whose seq
 * is the sub-task index. updateSubTask refills an existing row and records the total count on the
 * parent task. Both go through fill, which always overwrites the status but keeps the name,
 * comment and job id when the request leaves them null.
 */
package kd.macc.faf.management.exec.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;

/**
 * 子任务分录的新建与更新
 */
public class SubTaskService {

    private static final SubTaskService INSTANCE = new SubTaskService();

    public static SubTaskService getInstance() {
        return INSTANCE;
    }

    /**
     * 更新已有子任务，并记下任务的子任务总数
     */
    public void updateSubTask(SubTaskInfo subTaskInfo, int subTaskCount, DynamicObject taskDy, DynamicObject subTaskDy) {
        fill(subTaskInfo, subTaskDy);
        taskDy.set("subtaskcount", subTaskCount);
    }

    /**
     * 新建子任务分录，行号即子任务索引
     */
    public DynamicObject createSubTask(SubTaskInfo subTaskInfo, DynamicObjectType subTaskType) {
        DynamicObject subTaskDy = new DynamicObject(subTaskType);
        // seq is set only when the row is created, so an update never moves a row to another
        // position.
        subTaskDy.set("seq", subTaskInfo.getSubTaskIndex());
        fill(subTaskInfo, subTaskDy);
        return subTaskDy;
    }

    /**
     * 状态总是写入；未传的名称、说明、作业id保留原值
     */
    private static void fill(SubTaskInfo subTaskInfo, DynamicObject subTaskDy) {
        subTaskDy.set("subtaskstatus", subTaskInfo.getSubTaskStatus());
        if (subTaskInfo.getSubTaskName() != null) {
            subTaskDy.set("subtaskname", subTaskInfo.getSubTaskName());
        }
        if (subTaskInfo.getSubTaskComment() != null) {
            subTaskDy.set("subtaskcomment", subTaskInfo.getSubTaskComment());
        }
        if (subTaskInfo.getJobId() != null) {
            subTaskDy.set("jobid", subTaskInfo.getJobId());
        }
    }
}
