// Stand-in for the host platform's kd.bos.exception.KDBizException: unchecked business error with a user message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
