/*
 * Run-mode codes kept on check rules; a rule stores several of them as one comma-separated string.
 */
package kd.macc.faf.bservice.check;

/**
 * 数据校验运行方式
 */
public enum DataCheckRunModeEnum {
    /**
     * 手动执行
     */
    MANUAL("1"),
    /**
     * 数据获取完成后自动执行
     */
    AUTO_END_SYNC_DATA("2");

    private final String code;

    DataCheckRunModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
