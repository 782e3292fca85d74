/*
 * Holds the only execution mode code for fetch tasks, MANUAL.
 */
package kd.macc.faf.management.enums;

/**
 * 取数任务执行方式
 */
public enum TaskExecTypeEnum {
    MANUAL("MANUAL");

    private final String code;

    TaskExecTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
