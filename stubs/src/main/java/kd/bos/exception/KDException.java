// Stand-in for the host platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
    }
}
