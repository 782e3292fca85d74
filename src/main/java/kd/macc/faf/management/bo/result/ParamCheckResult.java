/*
 * An immutable outcome of checking request parameters: a success flag and a message, created only
 * through of.
 */
package kd.macc.faf.management.bo.result;

/**
 * 请求参数校验结果
 */
public class ParamCheckResult {
    private final boolean success;
    private final String message;

    private ParamCheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * The constructor is private, so every instance comes from here.
     */
    public static ParamCheckResult of(boolean success, String message) {
        return new ParamCheckResult(success, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
