/*
 * Maps each query type to its string code, with a reverse lookup by code.
 */
package kd.macc.faf.enums;

/**
 * 数据查询类型：汇总数据、明细数据
 */
public enum DataQueryTypeEnum {
    SUMMARY("1"),
    DETAIL("2");

    private final String code;

    DataQueryTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear scan over the constants; an unknown or null code returns null, so callers must check
     * the result.
     */
    public static DataQueryTypeEnum getEnumByCode(String code) {
        for (DataQueryTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
