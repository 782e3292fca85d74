/*
 * Names the two services cube data can come from, each with a lowercase service code.
 */
package kd.macc.faf.enums;

/**
 * 多维数据来源服务
 */
public enum OlapFromServiceEnum {
    /**
     * 合并报表
     */
    BCM("bcm"),
    /**
     * EPM
     */
    EPM("epm");

    private final String code;

    OlapFromServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
