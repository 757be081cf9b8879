package welroren.secsignersigg;

/**
 * Thrown when an algorithm or key size was no longer suitable at the checked date.
 */
public class WeakAlgorithmException extends CryptoException {

    private final String algorithmName;

    public WeakAlgorithmException(String message, String algorithmName) {
        super(message);
        this.algorithmName = algorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }
}
