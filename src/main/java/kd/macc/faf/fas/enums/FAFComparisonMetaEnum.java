/*
 * Comparison modes for indices; the prefix is put in front of an index number to name its value
 * column, so prefix yoy_ with index number rev gives yoy_rev.
 */
package kd.macc.faf.fas.enums;

/**
 * 指标比较方式：编码及比较列的前缀
 */
public enum FAFComparisonMetaEnum {
    /**
     * 不比较（本期）
     */
    NONE("none", ""),
    /**
     * 同比：上年同期
     */
    YEAR_ON_YEAR("yoy", "yoy_"),
    /**
     * 环比：上一期间
     */
    PERIOD_ON_PERIOD("pop", "pop_");

    private final String code;

    /**
     * NONE has an empty prefix, so the current-period value column is the bare index number.
     */
    private final String prefix;

    FAFComparisonMetaEnum(String code, String prefix) {
        this.code = code;
        this.prefix = prefix;
    }

    public String getCode() {
        return code;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean eq(FAFComparisonMetaEnum other) {
        return this == other;
    }

    /**
     * 未知编码返回 null
     */
    public static FAFComparisonMetaEnum getEnum(String code) {
        // Unknown codes return null; callers that chain getPrefix onto the result need a code
        // listed here.
        for (FAFComparisonMetaEnum meta : values()) {
            if (meta.code.equals(code)) {
                return meta;
            }
        }
        return null;
    }
}
