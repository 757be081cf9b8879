package welroren.secsignersigg;

/**
 * Thrown when a signature cannot be verified.
 */
public class VerifierException extends Exception {

    /**
     * Carries only a message; unlike VerificationException it has no error code.
     */
    public VerifierException(String message) {
        super(message);
    }
}
