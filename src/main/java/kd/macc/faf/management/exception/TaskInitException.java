/*
 * Unchecked exception carrying only a message.
 */
package kd.macc.faf.management.exception;

/**
 * 任务处理器、执行器或请求参数初始化失败
 */
public class TaskInitException extends RuntimeException {
    public TaskInitException(String message) {
        super(message);
    }
}
