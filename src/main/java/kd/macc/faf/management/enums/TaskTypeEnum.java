/*
 * Holds the only fetch task type, whose code is SYNC.
 */
package kd.macc.faf.management.enums;

/**
 * 取数任务类型
 */
public enum TaskTypeEnum {
    SYNC("SYNC");

    private final String code;

    TaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
