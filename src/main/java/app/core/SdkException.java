package app.core;

/**
 * SdkException
 * <p/>
 * Represents a base exception class for the SDK. This class contains an error code as int for easier understanding
 * of the reason why exceptions were thrown.
 */
public abstract class SdkException extends Exception {
    /**
     * Set once at construction; subclasses may read it directly because it is protected.
     */
    protected final int code;

    public SdkException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Gets the error code.
     *
     * @return The error code.
     */
    public int getCode() {
        return code;
    }
}
