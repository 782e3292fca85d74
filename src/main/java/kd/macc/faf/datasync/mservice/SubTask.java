/*
 * Records one sub-task pushed to task management by its index and push reply, with a data object
 * that can be attached after creation.
 */
package kd.macc.faf.datasync.mservice;

/**
 * 已推送到任务管理的子任务：索引、推送的回复，以及所属的取数方案等数据
 */
public class SubTask {
    private final int index;
    private final String pushResult;
    /**
     * The only mutable field; it stays null until setData is called.
     */
    private Object data;

    public SubTask(int index, String pushResult) {
        this.index = index;
        this.pushResult = pushResult;
    }

    public int getIndex() {
        return index;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
