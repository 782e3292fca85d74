/*
 * Result codes of the task management service, written as HTTP-like status strings.
 */
package kd.macc.faf.management.enums;

/**
 * 任务管理服务的结果编码
 */
public enum TaskResultCodeEnum {
    SUCCESS("200"),
    /** 已有未完成的任务，需用户确认后强制登记 */
    TO_CONFIRM("300"),
    /** 请求参数不合法 */
    CLIENT_ERROR("400"),
    CLIENT_ERROR_401("401"),
    /** 执行失败 */
    SERVER_ERROR("500");

    private final String code;

    TaskResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取结果，编码不存在时为 null
     */
    public static TaskResultCodeEnum getEnumByCode(String code) {
        // Linear scan over the five constants; an unknown or null code yields null rather than an
        // exception, unlike SubTaskStatusEnum.
        for (TaskResultCodeEnum result : values()) {
            if (result.code.equals(code)) {
                return result;
            }
        }
        return null;
    }
}
