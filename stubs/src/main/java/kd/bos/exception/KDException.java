// Stand-in for the host platform's kd.bos.exception.KDException: unchecked platform error.
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getStackTraceMessage() {
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
