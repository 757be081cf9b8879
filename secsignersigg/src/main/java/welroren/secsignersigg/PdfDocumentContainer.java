package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * A PDF document checked as such: what it verifies are its document time stamps (signature
 * dictionaries with SubFilter ETSI.RFC3161), RFC 3161 tokens over the bytes their /ByteRange
 * names. The index selects a document time stamp; a document without one has no signer.
 */
public class PdfDocumentContainer extends PdfSignatureContainer
{
    /**
     * Reads the document and its document time stamps.
     *
     * @throws PdfException when the data cannot be read as a PDF document.
     */
    public PdfDocumentContainer(byte[] data) throws ParseException, PdfException
    {
        super(data, true);
    }

    /**
     * @return False when the document had to be repaired to be read (its cross-reference data did
     *         not fit its objects).
     */
    public boolean isConforming()
    {
        return !document.isRepaired();
    }

    /**
     * @return The time of the document time stamp (genTime), or null when there is none.
     */
    @Override
    public Date getSigningTime(int index)
    {
        if (index >= getSignatureCount())
            return null;
        try
        {
            return timestampInfo(index).getGenTime();
        }
        catch (VerifierException e)
        {
            // A token that cannot be read is logged and treated like a missing time.
            Logger.warning(e.getMessage());
            return null;
        }
    }

    /**
     * Checks the time stamp's message imprint over the given content, or over the bytes of its
     * /ByteRange when content is null, then the TSA's signature over the token.
     */
    @Override
    public boolean verifyDetached(int index, byte[] content, DetachedContent detachedContent, byte[] contentDigest, X509CertificateData signerCertificate, Date validationDate, boolean qualified, List messages) throws VerifierException, WeakAlgorithmException
    {
        TimeStampTokenInfo info = timestampInfo(index);
        try
        {
            // The digest algorithm comes from the token's message imprint, not from the signer
            // info.
            Digest digest = DigestFactory.create(new AsnObjectId(info.getMessageImprintAlgOID().getId()));
            // Without given content, the imprint is checked over the content that
            // getEncapsulatedContent returns for this index.
            digest.update(content != null ? content : getEncapsulatedContent(index));
            if (!Arrays.equals(digest.digest(), info.getMessageImprintDigest()))
            {
                // A mismatched imprint fails at once, without checking the TSA's signature.
                messages.add(new VerificationMessage(6060));
                return false;
            }
        }
        catch (UnsupportedAlgorithmException | IllegalArgumentException e)
        {
            throw new VerifierException("Cannot check the message imprint of the document time stamp: " + e.getMessage());
        }
        // Only after the imprint matches is the token's own CMS signature verified.
        return getCms(index).verifyEnveloping(0, validationDate, null, qualified, false, messages);
    }

    private TimeStampTokenInfo timestampInfo(int index) throws VerifierException
    {
        try
        {
            // TimeStampToken throws when the signed content is no TSTInfo; every failure becomes a
            // VerifierException.
            return new TimeStampToken(getCms(index).signedData).getTimeStampInfo();
        }
        catch (Exception e)
        {
            throw new VerifierException("The document time stamp is no RFC 3161 time stamp token: " + e.getMessage());
        }
    }
}
