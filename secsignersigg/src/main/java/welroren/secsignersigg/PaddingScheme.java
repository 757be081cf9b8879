package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

/**
 * An RSA signature padding scheme, checked against the suitability table like the other algorithms.
 */
public abstract class PaddingScheme {

    private final String name;

    protected PaddingScheme(String name) {
        this.name = name;
    }

    /**
     * Checks that the padding was suitable up to endDate (now when null).
     *
     * @throws WeakAlgorithmException when it was no longer suitable
     */
    public void checkValidity(Date startDate, Date endDate, boolean checkCrls, int keySize, int blockBitSize,
            boolean timeVT, List excludedOids) throws WeakAlgorithmException {
        // Only the name, key size, end date and excluded OIDs decide the result; the other
        // arguments do not change it.
        WeakAlgorithmException.check(name, keySize, endDate, excludedOids);
    }
}
