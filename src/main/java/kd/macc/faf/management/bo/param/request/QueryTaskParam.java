/*
 * Holds the criteria of a task query; the register executor fills the model, org-period and status
 * fields to find unfinished tasks.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

/**
 * 查询请求：各条件同时满足；组织期间组合满足其一即可
 */
public class QueryTaskParam extends TaskParam {
    private List<Long> taskIds;
    /**
     * The model id as text; register requests copy theirs in as they are.
     */
    private String anaModelId;
    private List<OrgPeriodCombBO> orgPeriodIds;
    private List<String> taskStatuses;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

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

    public List<String> getTaskStatuses() {
        return taskStatuses;
    }

    public void setTaskStatuses(List<String> taskStatuses) {
        this.taskStatuses = taskStatuses;
    }
}
