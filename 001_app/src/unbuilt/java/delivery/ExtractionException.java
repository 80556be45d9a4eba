/*
 * Unchecked exception for extraction failures that may carry a numeric error code. The two
 * constructors without a code set errorCode to -1, so -1 stands for "no code given".
 */
package delivery;

public final class ExtractionException extends RuntimeException {

    public final int errorCode;

    public ExtractionException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public ExtractionException(String message, Exception cause) {
        super(message, cause);
        this.errorCode = -1;
    }

    public ExtractionException(String message, Exception cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ExtractionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
