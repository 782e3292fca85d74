/*
 * Names the dimensions every model must have, each with a string code; there is no reverse lookup,
 * so callers compare against getCode.
 */
package kd.macc.faf.enums;

/**
 * 模型必要维度
 */
public enum DimensionNecessityEnum {
    /**
     * 组织
     */
    ORG("1"),
    /**
     * 期间
     */
    PERIOD("2"),
    /**
     * 科目
     */
    ACCOUNT("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
