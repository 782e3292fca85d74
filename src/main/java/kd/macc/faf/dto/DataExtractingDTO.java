/*
 * Carries the scope of one extraction: org and period id sets, a time type with optional start and
 * end dates, and the org and period dimension numbers. These scope fields are fixed at
 * construction. The task-registration options are set afterwards through setters, and until then
 * the flags are false and the strings null.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 取数参数：组织、期间或日期范围，以及任务登记选项
 */
public class DataExtractingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> orgIdSet;

    private final String timeType;

    private final Date startDate;

    private final Date endDate;

    /**
     * 期间维度的维度来源实体
     */
    private final String periodBaseData;

    private final Set<Long> periodIdSet;

    private final String orgDimNumber;

    private final String periodDimNumber;

    private boolean registerTask;

    private String taskExecType;

    private boolean force;

    private String batchNo;

    public DataExtractingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodBaseData,
        Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        this.orgIdSet = orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIdSet = periodIdSet;
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public Long[] getOrgIds() {
        // A null set yields an empty array rather than null, and the element order follows the
        // set's iteration order.
        return orgIdSet == null ? new Long[0] : orgIdSet.toArray(new Long[0]);
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public Long[] getPeriodIds() {
        // A null set is handled as in getOrgIds.
        return periodIdSet == null ? new Long[0] : periodIdSet.toArray(new Long[0]);
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public boolean isRegisterTask() {
        return registerTask;
    }

    public void setRegisterTask(boolean registerTask) {
        this.registerTask = registerTask;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
