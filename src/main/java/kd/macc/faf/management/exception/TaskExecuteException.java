/*
 * An unchecked exception that carries the result code to report along with its message.
 */
package kd.macc.faf.management.exception;

import kd.macc.faf.management.enums.TaskResultCodeEnum;

/**
 * 任务执行失败，带回复给调用方的结果编码（默认 SERVER_ERROR）
 */
public class TaskExecuteException extends RuntimeException {
    private final TaskResultCodeEnum resultCode;

    public TaskExecuteException(String message) {
        // The message-only form reports SERVER_ERROR; the register executor passes TO_CONFIRM
        // instead.
        this(TaskResultCodeEnum.SERVER_ERROR, message);
    }

    public TaskExecuteException(TaskResultCodeEnum resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public TaskResultCodeEnum getResultCode() {
        return resultCode;
    }
}
