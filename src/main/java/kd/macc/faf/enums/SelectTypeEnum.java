/*
 * The ways a measure mapping gets its value, each with a string code.
 */
package kd.macc.faf.enums;

import kd.bos.form.field.ComboItem;

/**
 * 度量取值方式（pa_syncdataschema.measuremapentry.selecttype）
 */
public enum SelectTypeEnum {
    /**
     * 取字段
     */
    MEASUREFIELD("1"),
    /**
     * 默认值
     */
    DEFAULTVALUE("2"),
    /**
     * 按条件取数
     */
    CONDITION("3"),
    /**
     * 取维度字段
     */
    DIMMEASUREFIELD("4");

    private final String code;

    SelectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Passes null as the first constructor argument and the code as the second.
     */
    public ComboItem toComboItem() {
        return new ComboItem(null, code);
    }
}
