package kd.bos.exception;

/**
 * Stand-in for the platform: a business error.
 */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
