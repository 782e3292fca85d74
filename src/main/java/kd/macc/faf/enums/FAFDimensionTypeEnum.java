/*
 * Dimension types with their stored codes, where lookups never return null: any unknown code
 * resolves to UNDEFINED.
 */
package kd.macc.faf.enums;

/**
 * 维度类型（pa_dimension.dimensiontype）
 */
public enum FAFDimensionTypeEnum {
    /**
     * 未定义
     */
    UNDEFINED("0"),
    /**
     * 基础资料
     */
    DATABASE("1"),
    /**
     * 辅助资料
     */
    ASSISTANTDATA("2"),
    /**
     * 分析期间
     */
    PERIOD("3"),
    /**
     * 枚举
     */
    DENUMS("4"),
    /**
     * 其他
     */
    OTHER("5"),
    /**
     * 日期
     */
    DATE("6");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未知编码为 UNDEFINED
     */
    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        // Because of this fallback callers need no null check, but a bad code and the real code
        // "0" give the same result.
        return UNDEFINED;
    }

    /**
     * Compares the raw code, so unlike eqScene an unknown code never matches UNDEFINED.
     */
    public boolean eq(String code) {
        return this.code.equals(code);
    }

    public boolean eq(FAFDimensionTypeEnum other) {
        return this == other;
    }

    /**
     * 维度类型编码是否属于本类型的场景
     */
    public boolean eqScene(String code) {
        // Goes through getEnum, so UNDEFINED.eqScene is true for "0" and also for any unknown or
        // null code; for the other constants it behaves like eq(String).
        return getEnum(code) == this;
    }
}
