package welroren.secsignersigg;

/**
 * Thrown when a verification fails; the error code tells why (308: the certificate is revoked).
 */
public class VerificationException extends Exception {

    private final int errorCode;

    public VerificationException(String message) {
        // Without a code the error code is 0, the same as an explicit 0.
        this(message, 0);
    }

    public VerificationException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
