/*
 * Lists the data source kinds together with the string code stored for each, and offers getEnum to
 * turn a stored code back into a constant.
 */
package kd.macc.faf.enums;

/**
 * 数据源类型（pa_datasourceconfig.datasource_type）
 */
public enum DataSourceTypeEnum {
    /**
     * 临时表
     */
    TEMPPORARY("1"),
    /**
     * 凭证
     */
    VOUCHER("2"),
    /**
     * 业务凭证
     */
    BIZVOUCHER("3"),
    /**
     * 合并报表
     */
    BCM("4"),
    /**
     * EPM
     */
    EPM("5"),
    /**
     * 总账余额
     */
    GLBALANCE("6"),
    /**
     * 存货期间余额
     */
    INV_PERIODBALANCE("7");

    /**
     * Codes run from "1" to "7" in declaration order, one for each constant.
     */
    private final String code;

    DataSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未知编码返回 null
     */
    public static DataSourceTypeEnum getEnum(String code) {
        // The constant's code is on the left of equals, so a null argument does not throw and
        // simply falls through to null.
        for (DataSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
