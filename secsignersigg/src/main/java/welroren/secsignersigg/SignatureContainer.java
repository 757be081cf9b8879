package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * A signature of some format (CMS, PDF, XML) as SignatureVerifier reads it. The index selects one
 * of the signatures (signers) the container holds, starting at 0. Members that only some formats
 * have (reason, location, time stamps, attribute certificates, embedded revocation data) answer
 * here for a format that holds none of them.
 */
public abstract class SignatureContainer
{
    /**
     * Adds a certificate in which the signer certificate or its issuers may be found.
     */
    public abstract void addCertificate(X509CertificateData certificate);

    /**
     * Checks that the parts of the signature agree with each other.
     *
     * @throws VerifierException naming the first part that does not agree.
     */
    public abstract void checkConsistency() throws VerifierException;

    /**
     * @return The certificates the signature carries, with those added by addCertificate.
     */
    public abstract CertificateData[] getCertificates(int index) throws ParseException;

    /**
     * @return The signed content held in the signature, or null for a detached signature.
     */
    public abstract byte[] getContent();

    /**
     * @return The content encapsulated in the signature, or null for a detached signature.
     */
    public abstract byte[] getEncapsulatedContent(int index);

    /**
     * @return Texts of the defects found in the signature's format, or null when there are none.
     */
    public abstract String[] getFailures(int index);

    /**
     * @return The object identifier of the signature policy, or null when none is named.
     */
    public abstract String getPolicyIdentifier(int index);

    /**
     * @return The digest algorithm of the signature.
     */
    public abstract Digest getSignatureAlgorithm(int index) throws UnsupportedAlgorithmException;

    /**
     * @return The name of the signature's form (e.g. a CAdES level), or null when it has none.
     */
    public abstract String getSignatureForm(int index);

    /**
     * @return The signature value.
     */
    public abstract byte[] getSignatureValue(int index);

    /**
     * @return The digest of the signed data as the signature states it.
     * @throws ParseException when the signature states none.
     */
    public abstract byte[] getSignedDataDigest(int index) throws ParseException;

    /**
     * @return The signer's certificate, or null when it is not found.
     */
    public abstract X509CertificateData getSignerCertificate(int index) throws ParseException;

    /**
     * @return The signing time the signer claims, or null when it names none.
     */
    public abstract Date getSigningTime(int index);

    /**
     * @return True when the signature holds its signed content.
     */
    public abstract boolean isEnveloping();

    /**
     * Verifies a detached signature over the content given, or else over the content or digest of
     * detachedContent, or else over contentDigest.
     *
     * @param signerCertificate The certificate to verify with; null for the signer certificate.
     * @param validationDate The date at which the algorithms must still be suitable; null for the
     *        signing time.
     * @param qualified True when the checks of a qualified signature apply.
     * @param messages The list the VerificationMessages of the check are added to.
     * @return True when the signature is valid for the content.
     * @throws VerifierException when the signature cannot be verified at all.
     * @throws WeakAlgorithmException when an algorithm was no longer suitable at the date.
     */
    public abstract boolean verifyDetached(int index, byte[] content, DetachedContent detachedContent, byte[] contentDigest, X509CertificateData signerCertificate, Date validationDate, boolean qualified, List messages) throws VerifierException, WeakAlgorithmException;

    /**
     * Verifies a signature over the content it holds.
     *
     * @param validationDate The date at which the algorithms must still be suitable; null for the
     *        signing time.
     * @param validator The chain validator for certificates of time stamps inside the signature.
     * @param qualified True when the checks of a qualified signature apply.
     * @param archive True when the signature is checked as part of an archive.
     * @param messages The list the VerificationMessages of the check are added to.
     * @return True when the signature is valid for its content.
     * @throws VerifierException when the signature cannot be verified at all.
     * @throws WeakAlgorithmException when an algorithm was no longer suitable at the date.
     */
    public abstract boolean verifyEnveloping(int index, Date validationDate, CertificateChainValidator validator, boolean qualified, boolean archive, List messages) throws VerifierException, WeakAlgorithmException;

    /**
     * @return True when the signature names its form.
     */
    public boolean hasSignatureForm(int index)
    {
        // Tests only for null, so an empty form name still counts as a form; overrides of
        // getSignatureForm keep that meaning.
        return getSignatureForm(index) != null;
    }

    /**
     * @return The reason for signing; null, as the format holds none.
     */
    public String getSigningReason(int index)
    {
        // SignatureVerifier adds message 1014 only for a non-null reason, so a format without one
        // adds nothing.
        return null;
    }

    /**
     * @return The location of signing; null, as the format holds none.
     */
    public String getSigningLocation(int index)
    {
        // SignatureVerifier adds message 1019 only for a non-null location.
        return null;
    }

    /**
     * @return A status of the signature's integrity the format states apart from the signature
     *         value; null, as the format states none.
     */
    public String getIntegrityStatus(int index)
    {
        // SignatureVerifier adds message 1027 only for a non-null status.
        return null;
    }

    /**
     * @return The time stamps over the signature value; none in this format.
     */
    public TimestampToken[] getSignatureTimestamps(int index)
    {
        // An empty array rather than null lets callers loop over the result without a null check.
        return new TimestampToken[0];
    }

    /**
     * @return The time stamps over the signed content; none in this format.
     */
    public TimestampToken[] getContentTimestamps(int index)
    {
        // Empty, so SignatureVerifier verifies only a content time stamp passed in by the caller.
        return new TimestampToken[0];
    }

    /**
     * @return The archive time stamps v3; none in this format.
     */
    public TimestampToken[] getArchiveTimestampsV3(int index)
    {
        // Empty, so SignatureVerifier never asks isAtsHashIndexValid or getArchiveTimestampV3Data
        // for such a format.
        return new TimestampToken[0];
    }

    /**
     * @return True when the ATSHashIndexV3 of archive time stamp tsIndex matches the signature;
     *         false, as this format holds no archive time stamp.
     */
    public boolean isAtsHashIndexValid(int index, int tsIndex)
    {
        // Reached only through a format that overrides getArchiveTimestampsV3 and not this method;
        // then every archive time stamp fails with 6044.
        return false;
    }

    /**
     * @return The data archive time stamp tsIndex covers; null, as this format holds no archive
     *         time stamp.
     */
    public byte[] getArchiveTimestampV3Data(int tsIndex, byte[] signedContent, int index)
    {
        // Not reached for a format that keeps the default getArchiveTimestampsV3, as it gives no
        // tsIndex.
        return null;
    }

    /**
     * @return The attribute certificates of the signer; none in this format.
     */
    public AttributeCertificate[] getAttributeCertificates(X509CertificateData signerCertificate, int index)
    {
        // SignatureVerifier reads the length of this array without a null check, so overrides must
        // return an empty array, never null.
        return new AttributeCertificate[0];
    }

    /**
     * @return The OCSP response for the DER encoded certificate that the signature carries; null,
     *         as this format carries none.
     */
    public byte[] getEmbeddedOcspResponse(byte[] certificate, int index)
    {
        // With null, SignatureVerifier falls back to a CRL result, or reports 5006 when there is
        // none.
        return null;
    }
}
