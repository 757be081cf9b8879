package welroren.secsignersigg;

/**
 * Thrown when a cryptographic operation fails.
 */
public class CryptoException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public CryptoException(String message) {
        super(message);
    }
}
