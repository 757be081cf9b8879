package welroren.secpki.bo;

/**
 * What the caller's own check of the signer certificate found; SignatureVerifier turns it into
 * status messages of the report.
 */
public class CertificateCheckResult
{
    /**
     * All fields are final and there are no setters, so a result never changes after construction.
     */
    private final Boolean qualified;
    private final boolean privKeyInQualifiedSignatureCreationDevice;
    private final boolean seal;
    private final boolean visibleContentChanged;
    private final boolean eidasTrustedListUsed;
    private final boolean ocspRespFromSigUsed;
    private final boolean certChainFoundInSig;

    /**
     * @param qualified True for a qualified certificate; null when not known.
     * @param privKeyInQualifiedSignatureCreationDevice True when the key is in a QSCD.
     * @param seal True for a seal certificate, false for a signature certificate.
     * @param visibleContentChanged True when the document's visible content changed after signing.
     * @param eidasTrustedListUsed True when the EU trusted lists were used.
     * @param ocspRespFromSigUsed True when the OCSP response in the signature was used.
     * @param certChainFoundInSig True when the certificate chain was found in the signature.
     */
    public CertificateCheckResult(Boolean qualified, boolean privKeyInQualifiedSignatureCreationDevice, boolean seal, boolean visibleContentChanged, boolean eidasTrustedListUsed, boolean ocspRespFromSigUsed, boolean certChainFoundInSig)
    {
        this.qualified = qualified;
        this.privKeyInQualifiedSignatureCreationDevice = privKeyInQualifiedSignatureCreationDevice;
        this.seal = seal;
        this.visibleContentChanged = visibleContentChanged;
        this.eidasTrustedListUsed = eidasTrustedListUsed;
        this.ocspRespFromSigUsed = ocspRespFromSigUsed;
        this.certChainFoundInSig = certChainFoundInSig;
    }

    /**
     * May return null when qualification is not known; unboxing it into a boolean then throws
     * NullPointerException.
     */
    public Boolean isQualified()
    {
        return qualified;
    }

    public boolean isPrivKeyInQualifiedSignatureCreationDevice()
    {
        return privKeyInQualifiedSignatureCreationDevice;
    }

    public boolean isSeal()
    {
        return seal;
    }

    public boolean isVisibleContentChanged()
    {
        return visibleContentChanged;
    }

    public boolean isEidasTrustedListUsed()
    {
        return eidasTrustedListUsed;
    }

    public boolean isOcspRespFromSigUsed()
    {
        return ocspRespFromSigUsed;
    }

    public boolean isCertChainFoundInSig()
    {
        return certChainFoundInSig;
    }
}
