/*
 * Marks detail rows as unused or used, keeping the code as an int; getCodeString gives its text
 * form, so USED gives "1".
 */
package kd.macc.faf.enums;

/**
 * 业务状态：明细数据是否已汇总使用
 */
public enum OperationStatusEnum {
    /**
     * 未使用
     */
    UNUSED(0),
    /**
     * 已使用
     */
    USED(1);

    private final int code;

    OperationStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
