/*
 * Holds the data for registering tasks: one task per org-period pair under one analysis model,
 * with type, execution mode, creator and business fields copied onto each task.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

/**
 * 登记请求：分析模型下每个组织期间登记一个任务
 */
public class RegisterTaskParam extends TaskParam {
    /**
     * Parsed with Long.valueOf when tasks are built, so a null or non-numeric value fails with
     * NumberFormatException.
     */
    private String anaModelId;
    /**
     * Each pair becomes its own task, so a repeated pair registers two tasks.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;
    /**
     * A task type code such as SYNC; the execution type below takes codes such as MANUAL.
     */
    private String taskType;
    private String taskExecType;
    private Long creatorId;
    private String businessKey;
    private String businessInfo;

    /**
     * 已有未完成的同模型同组织期间任务时仍然登记
     */
    private boolean force;

    public String getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(String anaModelId) {
        this.anaModelId = anaModelId;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusinessInfo() {
        return businessInfo;
    }

    public void setBusinessInfo(String businessInfo) {
        this.businessInfo = businessInfo;
    }

    /**
     * When false, execute first looks for unfinished tasks on the same model and org-periods.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
