package welroren.secsignersigg;

/**
 * The levels of trusted-list entries, 0 to 8, with the label 10100000 + level: 0 qualified CA for
 * signatures with a qualified signature creation device, 1 qualified CA for signatures, 2 CA for
 * advanced signatures, 3 qualified CA for seals, 4 CA for advanced seals, 5 time-stamp authority,
 * 6 qualified time-stamp authority, 7 trust anchor of the user, 8 test certificate.
 */
public final class TrustServiceLevels
{
    /**
     * Holds only static checks, so it is never instantiated.
     */
    private TrustServiceLevels()
    {
    }

    /**
     * @return True for the levels of qualified trust services (0, 1, 3, 6).
     */
    public static boolean isQualified(int level)
    {
        return level == 0 || level == 1 || level == 3 || level == 6;
    }

    /**
     * @return True for the levels of seal services (3, 4), whose OCSP responses need no nonce.
     */
    public static boolean isNonceOptional(int level)
    {
        // Any other level, including values outside 0 to 8, gives false.
        return level == 3 || level == 4;
    }
}
