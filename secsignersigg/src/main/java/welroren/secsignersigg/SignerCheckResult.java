package welroren.secsignersigg;

/**
 * What the check of a signer certificate found: key usage, chain status, chain and trust level.
 */
public class SignerCheckResult
{
    private final boolean signingKeyUsage;
    private final boolean nonRepudiationMissing;
    /**
     * Only 1 means the chain ends in a trust anchor; 0 and -1 both mean it does not.
     */
    private final int chainStatus;
    private final boolean qualifiedProvider;
    private final boolean nonceOptional;
    private final CertificateData[] certificateChain;
    /**
     * Null when no certificate of the chain is on a trusted list.
     */
    private final Integer trustLevel;

    /**
     * @param signingKeyUsage True when the key usage allows signatures.
     * @param nonRepudiationMissing True when a qualified signature's certificate lacks non-repudiation.
     * @param chainStatus 1 chain ends in a trust anchor, 0 in none, -1 an issuer is missing.
     * @param qualifiedProvider True when the trust level is that of a qualified service.
     * @param nonceOptional True when the trust level needs no OCSP nonce.
     * @param certificateChain The chain, signer first.
     * @param trustLevel The trusted-list level of the first listed certificate, or null.
     */
    public SignerCheckResult(boolean signingKeyUsage, boolean nonRepudiationMissing, int chainStatus, boolean qualifiedProvider, boolean nonceOptional, CertificateData[] certificateChain, Integer trustLevel)
    {
        this.signingKeyUsage = signingKeyUsage;
        this.nonRepudiationMissing = nonRepudiationMissing;
        this.chainStatus = chainStatus;
        this.qualifiedProvider = qualifiedProvider;
        this.nonceOptional = nonceOptional;
        // The array is stored as given, so later changes by the caller show through
        // getCertificateChain.
        this.certificateChain = certificateChain;
        this.trustLevel = trustLevel;
    }

    public boolean hasSigningKeyUsage()
    {
        return signingKeyUsage;
    }

    public boolean isNonRepudiationMissing()
    {
        return nonRepudiationMissing;
    }

    public int getChainStatus()
    {
        return chainStatus;
    }

    public boolean isQualifiedProvider()
    {
        return qualifiedProvider;
    }

    public boolean isNonceOptional()
    {
        return nonceOptional;
    }

    /**
     * Returns the stored array itself, signer first.
     */
    public CertificateData[] getCertificateChain()
    {
        return certificateChain;
    }

    public Integer getTrustLevel()
    {
        return trustLevel;
    }
}
