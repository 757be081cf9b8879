package welroren.secsignersigg;

/**
 * Supplies the CRL status of a certificate; implemented by the caller.
 */
public interface CrlSource {

    /**
     * @param certificate The DER encoded certificate to check.
     * @return The CRL check result or null, if no CRL is available.
     */
    public CrlCheckResult check(byte[] certificate);
}
