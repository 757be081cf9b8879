package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * A CMS SignedData signature (RFC 5652), detached or enveloping, read and verified with
 * BouncyCastle. The index selects one of its signers.
 */
public class CmsSignatureContainer extends SignatureContainer
{
    /** id-aa-ets-archiveTimestampV3 (ETSI EN 319 122-1). */
    private static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
    /** id-aa-ATSHashIndex-v3 (ETSI EN 319 122-1). */
    private static final ASN1ObjectIdentifier ATS_HASH_INDEX_V3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");
    /** adbe-revocationInfoArchival, a signed attribute holding CRLs [0] and OCSP responses [1]. */
    private static final ASN1ObjectIdentifier REVOCATION_INFO_ARCHIVAL = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

    /**
     * Kept so that verifyDetached can rebuild the SignedData from the same bytes with the detached
     * content or digest.
     */
    private final byte[] encoded;
    final CMSSignedData signedData;
    private final List<X509CertificateHolder> certificates;
    private final int embeddedCertificates;
    /** The signed data whose signers were verified last, with their content digests. */
    private CMSSignedData verified;

    /**
     * Reads a DER or BER encoded CMS ContentInfo of type SignedData.
     *
     * @throws ParseException when the data is no CMS SignedData.
     */
    public CmsSignatureContainer(byte[] encoded) throws ParseException
    {
        this.encoded = encoded;
        try
        {
            // Malformed input can fail with either a CMSException or a runtime exception; both
            // become a ParseException at offset 0.
            signedData = new CMSSignedData(encoded);
        }
        catch (CMSException | RuntimeException e)
        {
            throw new ParseException("Not a CMS signature: " + e.getMessage(), 0);
        }
        // The certificates are copied into a mutable list so that addCertificate can append.
        // Entries below embeddedCertificates came from the signature itself.
        certificates = new ArrayList<>(signedData.getCertificates().getMatches(null));
        embeddedCertificates = certificates.size();
        // This stays signedData until a detached verification replaces it.
        verified = signedData;
    }

    private SignerInformation signer(int index)
    {
        // The signers are copied on each call. An index out of range throws
        // IndexOutOfBoundsException.
        return new ArrayList<>(signedData.getSignerInfos().getSigners()).get(index);
    }

    private static X509CertificateData toCertificateData(X509CertificateHolder certificate) throws ParseException
    {
        try
        {
            return new X509CertificateData(certificate.getEncoded());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static ASN1Encodable attributeValue(AttributeTable table, ASN1ObjectIdentifier type)
    {
        Attribute attribute = table == null ? null : table.get(type);
        // Only the first attribute value is returned. The result is null when the table or the
        // attribute is absent.
        return attribute == null ? null : attribute.getAttrValues().getObjectAt(0);
    }

    /**
     * @return The index in the certificate list of the signer's certificate, or -1.
     */
    private int signerCertificateIndex(SignerInformation signer)
    {
        for (int i = 0; i < certificates.size(); i++)
        {
            // The first match wins, and the search includes certificates appended by
            // addCertificate.
            if (signer.getSID().match(certificates.get(i)))
                return i;
        }
        return -1;
    }

    @Override
    public void addCertificate(X509CertificateData certificate)
    {
        try
        {
            certificates.add(new X509CertificateHolder(certificate.getEncoded()));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public CertificateData[] getCertificates(int index) throws ParseException
    {
        CertificateData[] result = new CertificateData[certificates.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = toCertificateData(certificates.get(i));
        return result;
    }

    @Override
    public X509CertificateData getSignerCertificate(int index) throws ParseException
    {
        int i = signerCertificateIndex(signer(index));
        return i < 0 ? null : toCertificateData(certificates.get(i));
    }

    @Override
    public boolean isEnveloping()
    {
        return signedData.getSignedContent() != null;
    }

    @Override
    public byte[] getContent()
    {
        CMSTypedData content = signedData.getSignedContent();
        if (content == null)
            return null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            content.write(bytes);
            return bytes.toByteArray();
        }
        catch (IOException | CMSException e)
        {
            throw new IllegalStateException("Cannot read the encapsulated content: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getEncapsulatedContent(int index)
    {
        // Every signer shares the one encapsulated content, so the index does not matter.
        return getContent();
    }

    @Override
    public Date getSigningTime(int index)
    {
        ASN1Encodable time = attributeValue(signer(index).getSignedAttributes(), CMSAttributes.signingTime);
        // Time accepts both UTCTime and GeneralizedTime.
        return time == null ? null : Time.getInstance(time).getDate();
    }

    @Override
    public String getPolicyIdentifier(int index)
    {
        ASN1Encodable policy = attributeValue(signer(index).getSignedAttributes(), PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        // An implied policy carries no identifier, so it gives null just like a missing attribute.
        if (policy == null || SignaturePolicyIdentifier.getInstance(policy).isSignaturePolicyImplied())
            return null;
        return SignaturePolicyIdentifier.getInstance(policy).getSignaturePolicyId().getSigPolicyId().getId();
    }

    /**
     * @return The CAdES baseline level (B-B, B-T, B-LT, B-LTA) by the attributes present, or null
     *         for a CMS signature without a signing certificate attribute.
     */
    @Override
    public String getSignatureForm(int index)
    {
        SignerInformation signer = signer(index);
        AttributeTable signed = signer.getSignedAttributes();
        // The levels are tested from highest to lowest. Only the presence of the attributes is
        // checked, not their validity.
        if (attributeValue(signed, PKCSObjectIdentifiers.id_aa_signingCertificateV2) == null && attributeValue(signed, PKCSObjectIdentifiers.id_aa_signingCertificate) == null)
            return null;
        AttributeTable unsigned = signer.getUnsignedAttributes();
        if (attributeValue(unsigned, ARCHIVE_TIMESTAMP_V3) != null)
            return "CAdES-B-LTA";
        // B-LT needs both certificate values and revocation values; either one alone falls through
        // to B-T or B-B.
        if (attributeValue(unsigned, PKCSObjectIdentifiers.id_aa_ets_certValues) != null && attributeValue(unsigned, PKCSObjectIdentifiers.id_aa_ets_revocationValues) != null)
            return "CAdES-B-LT";
        if (attributeValue(unsigned, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null)
            return "CAdES-B-T";
        return "CAdES-B-B";
    }

    @Override
    public Digest getSignatureAlgorithm(int index) throws UnsupportedAlgorithmException
    {
        // Built from the signer's digest algorithm OID.
        return DigestFactory.create(new AsnObjectId(signer(index).getDigestAlgOID()));
    }

    @Override
    public byte[] getSignatureValue(int index)
    {
        return signer(index).getSignature();
    }

    /**
     * @return The value of the message-digest attribute; without signed attributes, the digest of
     *         the content that the last verification of the signer computed.
     * @throws ParseException when the signer has signed attributes but no message-digest
     *         attribute, or neither signed attributes nor a verification.
     */
    @Override
    public byte[] getSignedDataDigest(int index) throws ParseException
    {
        ASN1Encodable digest = attributeValue(signer(index).getSignedAttributes(), CMSAttributes.messageDigest);
        // Without signed attributes there is no message-digest attribute, so the digest comes from
        // the signer of the last verified data. getContentDigest throws IllegalStateException if
        // that signer was never verified.
        if (digest == null && signer(index).getSignedAttributes() == null)
        {
            try
            {
                return new ArrayList<>(verified.getSignerInfos().getSigners()).get(index).getContentDigest();
            }
            catch (IllegalStateException notVerified)
            {
                throw new ParseException("The signature has no signed attributes and was not verified.", 0);
            }
        }
        if (digest == null)
            throw new ParseException("The signature has no message-digest attribute.", 0);
        return ASN1OctetString.getInstance(digest).getOctets();
    }

    /**
     * @return The defects: no signed attributes, a signer certificate missing from the signature;
     *         null when there are none.
     */
    @Override
    public String[] getFailures(int index)
    {
        List<String> failures = new ArrayList<>();
        SignerInformation signer = signer(index);
        if (signer.getSignedAttributes() == null)
            failures.add("The signature has no signed attributes.");
        int certificate = signerCertificateIndex(signer);
        // The certificate counts as contained only if it is found among the certificates read from
        // the signature, not among those added later.
        if (certificate < 0 || certificate >= embeddedCertificates)
            failures.add("The signature does not contain the signer certificate.");
        // Null rather than an empty array when there are no defects.
        return failures.isEmpty() ? null : failures.toArray(new String[0]);
    }

    /**
     * Checks for each signer that its digest algorithm is among those of the SignedData and that a
     * signing certificate attribute (ESS, v1 or v2) names the hash of the signer certificate.
     */
    @Override
    public void checkConsistency() throws VerifierException
    {
        for (SignerInformation signer : signedData.getSignerInfos().getSigners())
        {
            // Only the algorithm OIDs are compared; parameters are ignored.
            if (signedData.getDigestAlgorithmIDs().stream().noneMatch(id -> id.getAlgorithm().equals(signer.getDigestAlgorithmID().getAlgorithm())))
                throw new VerifierException("The digest algorithm " + signer.getDigestAlgOID() + " of a signer is not listed in the SignedData.");
            int i = signerCertificateIndex(signer);
            ASN1Encodable v2 = attributeValue(signer.getSignedAttributes(), PKCSObjectIdentifiers.id_aa_signingCertificateV2);
            ASN1Encodable v1 = attributeValue(signer.getSignedAttributes(), PKCSObjectIdentifiers.id_aa_signingCertificate);
            // Signers without a found certificate or without a signing certificate attribute are
            // skipped, not rejected.
            if (i < 0 || (v2 == null && v1 == null))
                continue;
            String hashOid;
            byte[] hash;
            if (v2 != null)
            {
                // Only the first ESSCertID is compared. When both v2 and v1 are present, v2 is
                // used.
                ESSCertIDv2 id = SigningCertificateV2.getInstance(v2).getCerts()[0];
                hashOid = id.getHashAlgorithm().getAlgorithm().getId();
                hash = id.getCertHash();
            }
            else
            {
                ESSCertID id = SigningCertificate.getInstance(v1).getCerts()[0];
                // An ESSCertID v1 hash is always SHA-1.
                hashOid = OIWObjectIdentifiers.idSHA1.getId();
                hash = id.getCertHash();
            }
            try
            {
                Digest digest = DigestFactory.create(new AsnObjectId(hashOid));
                digest.update(certificates.get(i).getEncoded());
                if (!Arrays.equals(hash, digest.digest()))
                    throw new VerifierException("The signing certificate attribute does not name the signer certificate.");
            }
            catch (IOException | UnsupportedAlgorithmException e)
            {
                throw new VerifierException("Cannot check the signing certificate attribute: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean verifyEnveloping(int index, Date validationDate, CertificateChainValidator validator, boolean qualified, boolean archive, List messages) throws VerifierException, WeakAlgorithmException
    {
        checkAlgorithm(index, validationDate);
        return verify(signer(index), null, messages);
    }

    @Override
    public boolean verifyDetached(int index, byte[] content, DetachedContent detachedContent, byte[] contentDigest, X509CertificateData signerCertificate, Date validationDate, boolean qualified, List messages) throws VerifierException, WeakAlgorithmException
    {
        checkAlgorithm(index, validationDate);
        // An explicit content or digest wins over detachedContent, and content wins over a digest.
        byte[] data = content != null ? content : detachedContent != null ? detachedContent.getContent() : null;
        byte[] digest = contentDigest != null ? contentDigest : detachedContent != null ? detachedContent.getDigest() : null;
        try
        {
            CMSSignedData detached;
            if (data != null)
                detached = new CMSSignedData(new CMSProcessableByteArray(data), encoded);
            else if (digest != null)
                detached = new CMSSignedData(Map.of(signer(index).getDigestAlgorithmID().getAlgorithm(), digest), encoded);
            else
                throw new VerifierException("The signed content of the detached signature is missing.");
            // This is set before verifying, so getSignedDataDigest sees the digest computed here
            // even when verification fails.
            verified = detached;
            // The signers are re-read from the rebuilt data, which holds them in the same order
            // because it is parsed from the same bytes.
            return verify(new ArrayList<>(detached.getSignerInfos().getSigners()).get(index), signerCertificate, messages);
        }
        catch (CMSException e)
        {
            throw new VerifierException("Cannot read the signature: " + e.getMessage());
        }
    }

    /**
     * Checks that the signer's digest algorithm was suitable at the date, or else at the signing
     * time, or else now.
     */
    private void checkAlgorithm(int index, Date validationDate) throws VerifierException, WeakAlgorithmException
    {
        // The date falls back from the validation date to the signing time, and then to the
        // current time.
        Date date = validationDate != null ? validationDate : getSigningTime(index);
        try
        {
            getSignatureAlgorithm(index).checkValidity(null, date == null ? new Date() : date, false, 0, 0, false, null);
        }
        catch (UnsupportedAlgorithmException e)
        {
            throw new VerifierException(e.getMessage());
        }
    }

    /**
     * Verifies the signer's message digest and signature value with the certificate given or the
     * signer certificate, and adds 4020, or 6060 (digest) or 6061 (signature value) to messages.
     */
    private boolean verify(SignerInformation signer, X509CertificateData signerCertificate, List messages) throws VerifierException
    {
        int i = signerCertificateIndex(signer);
        // A certificate passed in takes priority over the one found in the signature.
        if (signerCertificate == null && i < 0)
            throw new VerifierException("The signer certificate is not found.");
        try
        {
            X509CertificateHolder certificate = signerCertificate != null ? new X509CertificateHolder(signerCertificate.getEncoded()) : certificates.get(i);
            // A digest mismatch arrives as CMSSignerDigestMismatchException (6060). A bad
            // signature value returns false (6061).
            boolean valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TimestampVerifier.PROVIDER).build(certificate));
            messages.add(new VerificationMessage(valid ? 4020 : 6061));
            return valid;
        }
        catch (CMSSignerDigestMismatchException e)
        {
            messages.add(new VerificationMessage(6060));
            return false;
        }
        catch (CMSException | OperatorCreationException | IOException | CertificateException e)
        {
            throw new VerifierException("Cannot verify the signature: " + e.getMessage());
        }
    }

    /**
     * @return The signature time stamps (id-aa-signatureTimeStampToken) of the signer.
     */
    @Override
    public TimestampToken[] getSignatureTimestamps(int index)
    {
        return TimestampToken.fromAttributes(signer(index).getUnsignedAttributes(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    }

    /**
     * @return The content time stamps (id-aa-ets-contentTimestamp) of the signer.
     */
    @Override
    public TimestampToken[] getContentTimestamps(int index)
    {
        return TimestampToken.fromAttributes(signer(index).getSignedAttributes(), PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
    }

    /**
     * @return The archive time stamps v3 (id-aa-ets-archiveTimestampV3) of the signer.
     */
    @Override
    public TimestampToken[] getArchiveTimestampsV3(int index)
    {
        return TimestampToken.fromAttributes(signer(index).getUnsignedAttributes(), ARCHIVE_TIMESTAMP_V3);
    }

    /**
     * @return The ATSHashIndexV3 in the unsigned attributes of the time stamp token, or null.
     */
    private static ASN1Sequence atsHashIndex(TimeStampToken token)
    {
        ASN1Encodable index = attributeValue(token.getUnsignedAttributes(), ATS_HASH_INDEX_V3);
        return index == null ? null : ASN1Sequence.getInstance(index);
    }

    /**
     * @return True when every hash of the ATSHashIndexV3 of archive time stamp tsIndex is the hash
     *         of a certificate, a revocation value or an unsigned attribute value that the
     *         signature still holds.
     */
    @Override
    public boolean isAtsHashIndexValid(int index, int tsIndex)
    {
        // A tsIndex out of range throws. A time stamp without ATSHashIndexV3 gives false.
        ASN1Sequence hashIndex = atsHashIndex(getArchiveTimestampsV3(index)[tsIndex].getToken());
        if (hashIndex == null)
            return false;
        // hashIndAlgorithm is left out when it is SHA-256.
        AlgorithmIdentifier algorithm = hashIndex.size() == 4 ? AlgorithmIdentifier.getInstance(hashIndex.getObjectAt(0)) : new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        SignedData data = SignedData.getInstance(signedData.toASN1Structure().getContent());
        // The order matches the last three fields of ATSHashIndexV3: certificates, CRLs, unsigned
        // attributes. Part p reads element size - 3 + p, so it reads element 1 for size 4 and
        // element 0 for size 3.
        List<ASN1Set> present = Arrays.asList(data.getCertificates(), data.getCRLs(), signer(index).toASN1Structure().getUnauthenticatedAttributes());
        for (int part = 0; part < 3; part++)
        {
            List<byte[]> hashes = new ArrayList<>();
            // A missing set counts as empty, so any hash listed for it makes the index invalid.
            for (ASN1Encodable element : present.get(part) == null ? new ASN1Encodable[0] : present.get(part).toArray())
            {
                if (part < 2)
                {
                    // Certificates and CRLs are hashed over the DER encoding of the whole element.
                    hashes.add(TimestampVerifier.digest(algorithm, der(element)));
                    continue;
                }
                // One hash per attribute value, over the attribute type and that value.
                Attribute attribute = Attribute.getInstance(element);
                for (ASN1Encodable value : attribute.getAttributeValues())
                    hashes.add(TimestampVerifier.digest(algorithm, der(attribute.getAttrType()), der(value)));
            }
            for (ASN1Encodable hash : ASN1Sequence.getInstance(hashIndex.getObjectAt(hashIndex.size() - 3 + part)))
            {
                // The check runs one way. Each listed hash must match a present item, but present
                // items need not be listed.
                if (hashes.stream().noneMatch(h -> Arrays.equals(h, ASN1OctetString.getInstance(hash).getOctets())))
                    return false;
            }
        }
        return true;
    }

    /**
     * @return The message imprint that archive time stamp v3 tsIndex must hold (ETSI EN 319 122-1):
     *         the hash, with the time stamp's hash algorithm, of the content type, the hash of the
     *         signed content, the signer's fields from version to signature, and the time stamp's
     *         ATSHashIndexV3.
     */
    @Override
    public byte[] getArchiveTimestampV3Data(int tsIndex, byte[] signedContent, int index)
    {
        TimeStampToken token = getArchiveTimestampsV3(index)[tsIndex].getToken();
        AlgorithmIdentifier algorithm = token.getTimeStampInfo().getHashAlgorithm();
        SignerInfo info = signer(index).toASN1Structure();
        ASN1Set signed = info.getAuthenticatedAttributes();
        ASN1Sequence hashIndex = atsHashIndex(token);
        // The order of these parts is fixed. The content is hashed with the time stamp's
        // algorithm, not the signer's. Signed attributes are re-encoded as IMPLICIT [0], and a
        // missing attribute set or hash index adds no bytes.
        return TimestampVerifier.digest(algorithm, der(signedData.getSignedContentType()), TimestampVerifier.digest(algorithm, signedContent),
                der(info.getVersion()), der(info.getSID()), der(info.getDigestAlgorithm()), signed == null ? new byte[0] : der(new DERTaggedObject(false, 0, signed)),
                der(info.getDigestEncryptionAlgorithm()), der(info.getEncryptedDigest()), hashIndex == null ? new byte[0] : der(hashIndex));
    }

    private static byte[] der(ASN1Encodable value)
    {
        try
        {
            // Always DER, so hashes of BER-encoded input are computed over the re-encoded bytes,
            // not the original ones.
            return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return The first OCSP response with a single response for the certificate: of the
     *         revocation information of the SignedData (id-ri-ocsp-response), then of the signer's
     *         adbe-revocationInfoArchival attribute; or null.
     */
    @Override
    public byte[] getEmbeddedOcspResponse(byte[] certificate, int index)
    {
        // Responses from the SignedData come first, so they are returned before any from the
        // archival attribute.
        List<Object> responses = new ArrayList<>(signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null));
        ASN1Encodable archival = attributeValue(signer(index).getSignedAttributes(), REVOCATION_INFO_ARCHIVAL);
        for (ASN1Encodable item : archival == null ? new ASN1Encodable[0] : ASN1Sequence.getInstance(archival).toArray())
        {
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(item);
            // Tag 0 holds CRLs and is skipped. Tag 1 explicitly wraps a sequence of OCSP
            // responses.
            if (tagged.getTagNo() == 1)
                responses.addAll(Arrays.asList(ASN1Sequence.getInstance(tagged, true).toArray()));
        }
        for (Object response : responses)
        {
            try
            {
                byte[] encoded = der((ASN1Encodable) response);
                if (OcspVerifier.find(new OcspResponse(encoded), certificate, null) != null)
                    return encoded;
            }
            catch (Exception e)
            {
                Logger.warning("An OCSP response in the signature cannot be read: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * @return The attribute certificates of the SignedData that were issued for the holder of the
     *         signer certificate.
     */
    @Override
    public AttributeCertificate[] getAttributeCertificates(X509CertificateData signerCertificate, int index)
    {
        List<AttributeCertificate> result = new ArrayList<>();
        for (X509AttributeCertificateHolder holder : signedData.getAttributeCertificates().getMatches(null))
        {
            AttributeCertificate certificate = new AttributeCertificate(holder);
            if (certificate.isHeldBy(signerCertificate))
                result.add(certificate);
        }
        return result.toArray(new AttributeCertificate[0]);
    }

    /**
     * @param indent The text put before each line.
     * @param verbose True to show the bytes of strings too.
     * @param withCertificates True to show the certificates of the SignedData too.
     * @return The ASN.1 structure of the SignedData as text.
     */
    public String dump(String indent, boolean verbose, boolean withCertificates)
    {
        SignedData data = SignedData.getInstance(signedData.toASN1Structure().getContent());
        if (!withCertificates)
            data = new SignedData(data.getDigestAlgorithms(), data.getEncapContentInfo(), null, data.getCRLs(), data.getSignerInfos());
        // The indent goes before every line, and lines are joined by "\n" with no trailing
        // newline.
        return ASN1Dump.dumpAsString(data, verbose).lines().map(line -> indent + line).collect(Collectors.joining("\n"));
    }
}
