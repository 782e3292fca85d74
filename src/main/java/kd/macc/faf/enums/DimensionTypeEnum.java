/*
 * Maps dimension types to their stored codes and back.
 */
package kd.macc.faf.enums;

/**
 * 维度类型（pa_dimension.dimensiontype）
 */
public enum DimensionTypeEnum {
    /** 基础资料 */
    DATABASE("1"),
    /** 辅助资料 */
    ASSISTANTDATA("2"),
    /** 期间 */
    PERIOD("3"),
    /** 枚举 */
    ENUM("4"),
    /** 时间 */
    DATE("6");

    /**
     * No constant here has code "5", so getEnum returns null for it, whereas FAFDimensionTypeEnum
     * maps that code to OTHER.
     */
    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的类型，未知编码为 null */
    public static DimensionTypeEnum getEnum(String code) {
        // A null code never matches and returns null.
        for (DimensionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
