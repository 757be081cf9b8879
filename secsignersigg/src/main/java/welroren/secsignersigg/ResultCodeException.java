package welroren.secsignersigg;

/**
 * Thrown when a verification ends with a fixed result code.
 */
public class ResultCodeException extends Exception {

    private final int resultCode;

    /**
     * The code travels with the message, so callers need not parse the text.
     */
    public ResultCodeException(String message, int resultCode) {
        super(message);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
