/*
 * Whether data is taken by period or by date, with a lookup from code to constant.
 */
package kd.macc.faf.enums;

/**
 * 取数时间方式
 */
public enum TimeTypeEnum {
    /**
     * 按期间
     */
    PERIOD("1"),
    /**
     * 按日期
     */
    DATE("2");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown or null code, unlike FAFDimensionTypeEnum, which falls back to a
     * default.
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
