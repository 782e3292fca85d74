/*
 * Names the four task operations; a constant is passed to TaskParamFactory to get the matching
 * request parameter.
 */
package kd.macc.faf.management.enums;

/**
 * 取数任务操作类型
 */
public enum TaskOptTypeEnum {
    QUERY("query"),
    REGISTER("register"),
    UPDATE("update"),
    BATCH_UPDATE("batchUpdate");

    private final String code;

    TaskOptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
