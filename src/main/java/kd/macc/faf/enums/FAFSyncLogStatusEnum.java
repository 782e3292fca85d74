/*
 * Outcome of a run, success or failure, each with a string code for storage.
 */
package kd.macc.faf.enums;

/**
 * 执行结果状态
 */
public enum FAFSyncLogStatusEnum {
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    FAFSyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
