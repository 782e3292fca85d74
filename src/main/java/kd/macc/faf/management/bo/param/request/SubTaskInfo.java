/*
 * Describes one sub-task row of a task in update requests: its position, name, status, comment and
 * job id.
 */
package kd.macc.faf.management.bo.param.request;

import java.io.Serializable;

/**
 * 子任务信息：索引（从1起，即分录行号）、名称、状态、说明、调度作业id
 */
public class SubTaskInfo implements Serializable {
    /**
     * One-based, so the first entry row has index 1.
     */
    private int subTaskIndex;
    private String subTaskName;
    /**
     * A SubTaskStatusEnum code; getEnumByCode rejects any other value with an exception.
     */
    private String subTaskStatus;
    private String subTaskComment;
    /**
     * Stored as text, not as a numeric id.
     */
    private String jobId;

    public int getSubTaskIndex() {
        return subTaskIndex;
    }

    public void setSubTaskIndex(int subTaskIndex) {
        this.subTaskIndex = subTaskIndex;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public void setSubTaskName(String subTaskName) {
        this.subTaskName = subTaskName;
    }

    public String getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(String subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public String getSubTaskComment() {
        return subTaskComment;
    }

    public void setSubTaskComment(String subTaskComment) {
        this.subTaskComment = subTaskComment;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
