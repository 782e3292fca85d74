/*
 * An update request for one task's sub-tasks, adding task, org and period ids to the batch update
 * fields.
 */
package kd.macc.faf.management.bo.param.request;

/**
 * 更新请求：一个任务（按任务id，或按请求id与组织期间）的子任务
 */
public class UpdateTaskParam extends BatchUpdateTaskParam {
    private Long taskId;
    /**
     * Read together with periodId and the inherited request id.
     */
    private Long orgId;
    private Long periodId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
