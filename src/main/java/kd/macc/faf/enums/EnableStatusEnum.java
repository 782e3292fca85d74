/*
 * Pairs the disabled and enabled states with the string codes "0" and "1".
 */
package kd.macc.faf.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {
    disable("0"),
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
