package app.codec;

/**
 * The Class CodecException.
 */
public class CodecException extends Exception {

    /** The error code. */
    private int errorCode;

    /**
     * Instantiates a new codec exception.
     *
     * @param message the message
     * @param errorCode the error code
     */
    public CodecException(String message, int errorCode) {
        // The error code is kept apart from the message so handlers can read it through
        // getErrorCode without parsing the text.
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new codec exception.
     *
     * @param message the message
     * @param errorCode the error code
     * @param cause the cause
     */
    public CodecException(String message, int errorCode, Throwable cause) {
        // Same as above, but also keeps the underlying cause for chained stack traces.
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
