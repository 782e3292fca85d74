// Stand-in for the host platform's service result: success flag, result code, message and data.
package kd.bos.service;

public class GenericServiceResult<T> {
    private final Boolean success;
    private final String code;
    private final String message;
    private final T data;

    public GenericServiceResult(Boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
