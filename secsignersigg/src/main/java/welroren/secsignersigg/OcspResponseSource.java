package welroren.secsignersigg;

/**
 * Supplies OCSP responses for certificates; implemented by the caller.
 */
public interface OcspResponseSource {

    /**
     * @param certificate The DER encoded certificate to get the status of.
     * @return The DER encoded OCSP response or null, if none is available.
     */
    public byte[] getOcspResponse(byte[] certificate);
}
