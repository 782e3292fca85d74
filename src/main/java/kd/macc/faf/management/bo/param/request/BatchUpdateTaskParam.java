/*
 * Carries the sub-tasks of a batch update request along with a separate sub-task count.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

/**
 * 批量更新请求：请求下所有任务的子任务
 */
public class BatchUpdateTaskParam extends TaskParam {
    /**
     * Kept apart from subTaskInfos and set on its own.
     */
    private int subTaskCount;
    private List<SubTaskInfo> subTaskInfos;

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public List<SubTaskInfo> getSubTaskInfos() {
        return subTaskInfos;
    }

    public void setSubTaskInfos(List<SubTaskInfo> subTaskInfos) {
        this.subTaskInfos = subTaskInfos;
    }
}
