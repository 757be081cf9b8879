package welroren.secsignersigg;

/**
 * A certificate as the verification handles it.
 */
public abstract class CertificateData {

    /** Returns the DER encoding of the certificate. */
    public abstract byte[] getEncoded();

    /** Returns the key identifier of the certificate's subject key: the SHA-1 of its public key bytes. */
    public abstract byte[] getSubjectKey();
}
