/*
 * Result codes stored on reports and conditions; their declaration order also ranks severity, from
 * PASS up to FAIL.
 */
package kd.macc.faf.bservice.check;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校验结果：通过，或不通过时条件的提示方式；执行失败
 */
public enum DataCheckResultEnum {
    PASS("1", "通过", "DataCheckResultEnum_0"),
    WARNING("2", "警告", "DataCheckResultEnum_1"),
    ERROR("3", "错误", "DataCheckResultEnum_2"),
    FAIL("4", "执行失败", "DataCheckResultEnum_3");

    private final String code;

    private final String text;

    private final String key;

    DataCheckResultEnum(String code, String text, String key) {
        this.code = code;
        this.text = text;
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        // Resolved through ResManager by key in the "macc-faf-business" resource project, with the
        // Chinese text passed as the default.
        return ResManager.loadKDString(text, key, "macc-faf-business");
    }

    /**
     * Linear search over all values; a null or unknown code gives null.
     */
    public static DataCheckResultEnum getEnumByCode(String code) {
        for (DataCheckResultEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
