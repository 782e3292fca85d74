/*
 * Accumulates the progress of one execution request: a task count, success and failure messages, a
 * final message and a percentage. Partial updates from single tasks are folded into one stored
 * instance by merge, which is how ExecuteCache combines reports from several tasks into one view.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 执行进度：任务数、成功及失败信息、完成信息及进度
 */
public class ExcuteCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int taskCount;

    private final List<String> successes = new ArrayList<>();

    private final List<String> fails = new ArrayList<>();

    private String message;

    private int progress;

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public void addSuccess(String success) {
        successes.add(success);
    }

    public void addFail(String fail) {
        fails.add(fail);
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getFails() {
        return fails;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 合并一次更新：任务数、完成信息及进度覆盖，成功及失败信息追加；进度未完成时按已完成的任务计
     */
    void merge(ExcuteCacheInfo update) {
        // A task count of zero or below, or a null message, in an update means "unchanged", so a
        // task can report only its own outcome.
        taskCount = update.taskCount > 0 ? update.taskCount : taskCount;
        successes.addAll(update.successes);
        fails.addAll(update.fails);
        message = update.message != null ? update.message : message;
        // An explicit positive progress wins. Otherwise progress is derived from the finished
        // tasks and capped at 99, so only an explicit value reaches 100. For example, 10 tasks
        // with 3 successes and 2 failures give 5*100/10 = 50. With no task count the progress is
        // 0, which avoids dividing by zero.
        progress = update.progress > 0 ? update.progress
            : taskCount == 0 ? 0 : Math.min(99, (successes.size() + fails.size()) * 100 / taskCount);
    }

    @Override
    public String toString() {
        return "tasks " + taskCount + ", progress " + progress + "%, succeeded " + successes + ", failed " + fails + ", " + message;
    }
}
