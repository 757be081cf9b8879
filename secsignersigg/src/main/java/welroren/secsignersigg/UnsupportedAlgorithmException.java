/*
 * A ParseException for an algorithm that is not supported; it keeps the algorithm's name for
 * callers and always reports error offset zero.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Thrown when an algorithm is not supported.
 */
public class UnsupportedAlgorithmException extends ParseException {

    private final String algorithm;

    public UnsupportedAlgorithmException(String message, String algorithm) {
        super(message, 0);
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
