package welroren.secsignersigg;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;

/**
 * Thrown when an algorithm or key size was no longer suitable at the checked date.
 */
public class WeakAlgorithmException extends CryptoException {

    /**
     * The suitability of algorithms for electronic signatures, rounded from the algorithm catalogue
     * for qualified signatures (BNetzA/BSI): algorithm name, its OID, the key size in bits below
     * which the row applies (0: any size), and the last day of suitability. Algorithms and key sizes
     * without a row are suitable.
     */
    private static final String[][] CATALOGUE = {
        {"MD2", AsnObjectId.MD2, "0", "2004-12-31"},
        {"MD5", AsnObjectId.MD5, "0", "2004-12-31"},
        {"SHA-1", AsnObjectId.SHA1, "0", "2015-12-31"},
        {"SHA-224", AsnObjectId.SHA224, "0", "2015-12-31"},
        {"RSA", AsnObjectId.RSA_ENCRYPTION, "1024", "2000-12-31"},
        {"RSA", AsnObjectId.RSA_ENCRYPTION, "1280", "2007-12-31"},
        {"RSA", AsnObjectId.RSA_ENCRYPTION, "1536", "2008-12-31"},
        {"RSA", AsnObjectId.RSA_ENCRYPTION, "1728", "2009-12-31"},
        {"RSA", AsnObjectId.RSA_ENCRYPTION, "2048", "2016-12-31"},
        {"ECDSA", AsnObjectId.EC_PUBLIC_KEY, "160", "2000-12-31"},
        {"ECDSA", AsnObjectId.EC_PUBLIC_KEY, "224", "2010-12-31"},
        {"ECDSA", AsnObjectId.EC_PUBLIC_KEY, "250", "2015-12-31"},
    };

    private final String algorithmName;

    public WeakAlgorithmException(String message, String algorithmName) {
        super(message);
        this.algorithmName = algorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * Checks the algorithm (with a key of keySize bits; -1 for none) against the catalogue.
     *
     * @param date         the date it must have been suitable at; now when null
     * @param excludedOids dotted OIDs of algorithms not to check, or null
     * @throws WeakAlgorithmException when it was no longer suitable at date
     */
    static void check(String algorithm, int keySize, Date date, List<?> excludedOids) throws WeakAlgorithmException {
        // A null date is checked against the current time.
        Date at = date != null ? date : new Date();
        for (String[] row : CATALOGUE) {
            // The row applies below this size, e.g. a 2047-bit RSA key hits the 2048 row and a
            // 2048-bit key skips it. A key size of -1 is below every bound, so all rows of the
            // algorithm apply. Excluded OIDs must be strings equal to the catalogue's OID column.
            int below = Integer.parseInt(row[2]);
            if (!row[0].equals(algorithm) || (below > 0 && keySize >= below)
                    || (excludedOids != null && excludedOids.contains(row[1]))) {
                continue;
            }
            // Suitable through the whole last day in UTC: 2015-12-31 gives an end of
            // 2016-01-01T00:00Z, and any time from then on throws.
            Date end = Date.from(LocalDate.parse(row[3]).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant());
            if (!at.before(end)) {
                throw new WeakAlgorithmException(algorithm + (below > 0 ? " with a " + keySize + "-bit key" : "")
                        + " is not suitable after " + row[3], algorithm);
            }
        }
    }
}
