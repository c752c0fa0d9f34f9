// Stand-in for the platform's exception with an error code; the message is the code's message with its arguments.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(cause, errorCode, args), cause);
        this.errorCode = errorCode;
    }

    KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    /** {i} in the code's message takes argument i; without placeholders the arguments and the cause follow. */
    private static String message(Throwable cause, ErrorCode code, Object[] args) {
        String m = code == null ? "" : code.getMessage();
        boolean placeholders = m != null && m.contains("{0}");
        for (int i = 0; placeholders && i < args.length; i++) {
            m = m.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (!placeholders && args != null && args.length > 0) {
            m += ": " + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
        }
        return cause == null ? m : m + ": " + cause.getMessage();
    }
}
