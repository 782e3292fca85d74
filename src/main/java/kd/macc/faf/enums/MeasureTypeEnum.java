/*
 * Tells ordinary measures from calculated ones by a string code; there is no lookup from a code
 * back to a constant.
 */
package kd.macc.faf.enums;

/**
 * 度量类型
 */
public enum MeasureTypeEnum {
    /**
     * 普通度量
     */
    ORDINARY("1"),
    /**
     * 计算度量
     */
    CALCULATION("2");

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
