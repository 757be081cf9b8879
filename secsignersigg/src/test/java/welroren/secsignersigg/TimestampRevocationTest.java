/*
 * Tests how SignatureVerifier treats time stamps, evidence records, OCSP responses and CRLs. Each
 * test builds these objects with BouncyCastle and checks the result number and the reported codes.
 * The static helpers make a small TSA whose certificate the root issues for CA_KEY, add a token to
 * a signature's unsigned attributes, build evidence records, and build OCSP responses in which the
 * root reports on the signer. Every call to verifyDetailed goes through check, which fixes the
 * root as trust anchor and varies only six inputs. Revocation times are relative to the current
 * clock, so they fall before or after the time stamps made during the test.
 */
package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.CmsTestData.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecordGenerator;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.Test;

/** Time stamps, evidence records and revocation in a verification, through SignatureVerifier.verifyDetailed. */
class TimestampRevocationTest {

    static final byte[] CONTENT = "The time-stamped text.".getBytes(UTF_8);
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000; DAY / 2 is 43,200,000 (12 hours) and 3 * DAY /
     * 4 is 64,800,000 (18 hours), computed in long arithmetic.
     */
    static final long DAY = 86400000L;
    /** The TSA's certificate, for CA_KEY, issued by the root. */
    static final X509CertificateHolder TSA = tsaCertificate();

    /**
     * Issues the TSA certificate: subject CN=Example TSA, serial 7, CA_KEY's public key, signed
     * with the root key, and a critical extended key usage that allows time stamping only.
     */
    static X509CertificateHolder tsaCertificate() {
        try {
            return OcspTestData.certificate("CN=Example TSA", CA_KEY.getPublic(), "CN=Example Root", ROOT_KEY.getPrivate(), "SHA256withRSA",
                    BigInteger.valueOf(7), new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        } catch (Exception e) {
            // A static field initialiser cannot throw checked exceptions, so a failure here
            // surfaces as an ExceptionInInitializerError when the class loads, failing every test
            // in it.
            throw new IllegalStateException(e);
        }
    }

    /** The TSA, putting the unsigned attributes (or none) into its tokens. */
    static TimeStampTokenGenerator tsa(AttributeTable unsigned) throws Exception {
        JcaSimpleSignerInfoGeneratorBuilder b = new JcaSimpleSignerInfoGeneratorBuilder().setProvider(OcspTestData.BC);
        // With null the tokens carry no unsigned attributes; otherwise the same fixed table goes
        // into every token this generator makes.
        if (unsigned != null) b.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(unsigned));
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(b.build("SHA256withRSA", CA_KEY.getPrivate(), TSA), OcspTestData.sha1(), new ASN1ObjectIdentifier("1.2.3.4"));
        // The certificates end up in a token only when the request asks for them, which stamp and
        // evidenceRecord both do.
        g.addCertificates(new CollectionStore<>(List.of(TSA)));
        return g;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** A time stamp token over data, of the time given. */
    static byte[] timestamp(byte[] data, Date time) throws Exception {
        return stamp(sha256(data), time, null);
    }

    /** A time stamp token with this SHA-256 imprint and time. */
    static byte[] stamp(byte[] imprint, Date time, AttributeTable unsigned) throws Exception {
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        // Without certReq the generator leaves out the TSA certificate added in tsa, so tokens
        // would not carry their signer's certificate.
        request.setCertReq(true);
        // Every token gets serial number 1; the imprint must already be a SHA-256 hash, 32 bytes,
        // to match the algorithm named in the request.
        return tsa(unsigned).generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, time).getEncoded();
    }

    /**
     * Reads only the first signer; any further signers are ignored.
     */
    static SignerInformation signer(byte[] signature) throws Exception {
        return new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
    }

    /** The signature with the value as its one unsigned attribute of that type. */
    static byte[] withUnsigned(byte[] signature, ASN1ObjectIdentifier type, byte[] value) throws Exception {
        // replaceUnsignedAttributes swaps the whole unsigned table, so any unsigned attribute the
        // signature already had is dropped. The value must parse as one ASN.1 object.
        SignerInformation signer = SignerInformation.replaceUnsignedAttributes(signer(signature),
                new AttributeTable(new Attribute(type, new DERSet(ASN1Primitive.fromByteArray(value)))));
        // Unsigned attributes are outside the signed bytes, so the signature value stays valid
        // after the signer is replaced.
        return CMSSignedData.replaceSigners(new CMSSignedData(signature), new SignerInformationStore(signer)).getEncoded();
    }

    /** An RFC 4998 evidence record whose archive time stamp covers data. */
    static byte[] evidenceRecord(byte[] data) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // The archive time stamp hashes its data with SHA-256.
        ERSArchiveTimeStampGenerator g = new ERSArchiveTimeStampGenerator(digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)));
        g.addData(new ERSByteData(data));
        TimeStampRequestGenerator requests = new TimeStampRequestGenerator();
        requests.setCertReq(true);
        // The request's imprint is the generator's hash over the added data, so the resulting
        // token covers exactly that data.
        TimeStampRequest request = g.generateTimeStampRequest(requests);
        // The TSA answers with serial 2 at the current time; the evidence record wraps the archive
        // time stamp built from that response.
        return new ERSEvidenceRecordGenerator(digests).generate(g.generateArchiveTimeStamp(
                new TimeStampResponseGenerator(tsa(null), TSPAlgorithms.ALLOWED).generate(request, BigInteger.TWO, new Date()))).getEncoded();
    }

    /** An OCSP response of the root about the signer certificate. */
    static byte[] ocsp(CertificateStatus status) throws Exception {
        // Root as responder, so the response embeds no certificate and its signature checks
        // against the root certificate itself.
        return ocsp(status, SIGNER.getSerialNumber(), ROOT, ROOT_KEY.getPrivate());
    }

    /** An OCSP response about the root's certificate with this serial number by the responder, holding its certificate unless it is the root. */
    static byte[] ocsp(CertificateStatus status, BigInteger serial, X509CertificateHolder responder, PrivateKey key) throws Exception {
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
        // The certificate ID always names the root as issuer; only the serial number varies.
        b.addResponse(new CertificateID(OcspTestData.sha1(), ROOT, serial), status);
        // responder == ROOT compares references, so only the ROOT object itself leaves the
        // certificate out; any other holder is embedded so the verifier can check the delegated
        // responder.
        return OcspTestData.ocsp(b, "SHA256withRSA", key, responder == ROOT ? null : new X509CertificateHolder[] {responder}, new Date());
    }

    /** Revoked 12 hours ago. */
    static RevokedStatus revokedStatus() {
        // DAY / 2 puts the revocation 12 hours before now, with reason keyCompromise.
        return new RevokedStatus(new Date(System.currentTimeMillis() - DAY / 2), CRLReason.keyCompromise);
    }

    static VerificationResult check(byte[] signature, byte[] content, byte[] contentTimestamp, byte[] evidenceRecord,
            OcspResponseSource ocsp, CrlSource crl) throws Exception {
        // The evidence record, when given, is wrapped in a one-element array; every other flag and
        // null is fixed, so tests differ only in the six parameters.
        return SignatureVerifier.verifyDetailed(new ValidatorFactory(List.of(data(ROOT)), false, false), signature, null, "signature.p7s",
                content, null, null, null, null, contentTimestamp, evidenceRecord == null ? null : new byte[][] {evidenceRecord}, 0, ocsp,
                false, false, crl, null, 0, null, null, false, null, false, null, false, false, false, false, true, new Date(), null);
    }

    @Test
    void signatureTimestampGivesTheReferenceDateOrFails() throws Exception {
        byte[] signature = sign(CONTENT, false, null, SIGNER);
        // A signature time stamp covers the signature value, so the imprint is SHA-256 over these
        // bytes, not over the content.
        byte[] value = signer(signature).getSignature();
        // The token becomes the signature's only unsigned attribute.
        VerificationResult stamped = check(withUnsigned(signature, id_aa_signatureTimeStampToken, timestamp(value, new Date())), CONTENT, null, null, null, null);
        assertEquals(1, stamped.getResult(), codes(stamped).toString());
        assertTrue(codes(stamped).containsAll(List.of(2001, 4002, 1041)));
        // The detail for code 1042 is the TSA certificate's subject.
        assertEquals("CN=Example TSA", value(stamped, 1042));

        // The revocation status is checked at the time stamp's time, 18 hours ago, before the
        // certificate was revoked.
        byte[] revoked = ocsp(revokedStatus());
        // 3 * DAY / 4 is 18 hours ago, six hours before the revocation time that revokedStatus
        // sets.
        Date before = new Date(System.currentTimeMillis() - 3 * DAY / 4);
        // The source answers revoked for any certificate. Result 1 with 4006 contrasts with the
        // revoked case below, where the same response without a time stamp gives 7.
        VerificationResult earlier = check(withUnsigned(signature, id_aa_signatureTimeStampToken, timestamp(value, before)), CONTENT, null, null, certificate -> revoked, null);
        assertEquals(1, earlier.getResult(), codes(earlier).toString());
        assertTrue(codes(earlier).containsAll(List.of(4002, 4006)));

        // Stamping the content instead of the signature value leaves an imprint that does not
        // match, so the verifier reports 6020 with the mismatch text under 6042.
        VerificationResult broken = check(withUnsigned(signature, id_aa_signatureTimeStampToken, timestamp(CONTENT, new Date())), CONTENT, null, null, null, null);
        assertEquals(1, broken.getResult(), codes(broken).toString());
        assertTrue(codes(broken).contains(6020));
        assertEquals("the message imprint does not match the time-stamped data", value(broken, 6042));
    }

    @Test
    void archiveTimestampCoversTheWholeSignature() throws Exception {
        byte[] signature = sign(CONTENT, false, null, SIGNER);
        // Stamps first the whole encoded signature, then just the content; only the first is
        // accepted.
        for (byte[] stamped : List.of(signature, CONTENT)) {
            // Calls verify rather than check and passes the token in the position it takes for
            // this entry point; the other inputs stay fixed.
            VerificationResult result = SignatureVerifier.verify(new ValidatorFactory(List.of(data(ROOT)), false, false), signature, null, null, CONTENT,
                    null, null, timestamp(stamped, new Date()), null, null, 0, null, false, true, 0, null, null, false, null, false, false, true, new Date(), null);
            assertEquals(1, result.getResult());
            // stamped == signature compares references to pick the expected code: 4002 for the
            // full signature, 6020 for the content.
            assertTrue(codes(result).containsAll(List.of(2001, stamped == signature ? 4002 : 6020)), codes(result).toString());
        }
    }

    @Test
    void contentTimestampAloneIsValidForItsContentOnly() throws Exception {
        // A content time stamp is SHA-256 over the content itself.
        byte[] token = timestamp(CONTENT, new Date());
        // With no signature the token alone is checked: result 13 for matching content, 14 with
        // 6041 for other content.
        VerificationResult valid = check(null, CONTENT, token, null, null, null);
        assertEquals(13, valid.getResult(), codes(valid).toString());
        assertTrue(codes(valid).containsAll(List.of(2019, 4008)));
        VerificationResult other = check(null, "Another text".getBytes(UTF_8), token, null, null, null);
        assertEquals(14, other.getResult(), codes(other).toString());
        assertTrue(codes(other).contains(6041));
    }

    @Test
    void evidenceRecordCoversTheSignatureOrIsIgnored() throws Exception {
        byte[] signature = sign(CONTENT, false, null, SIGNER);
        // An evidence record over the encoded signature gives 2008 and 4005.
        VerificationResult covered = check(signature, CONTENT, null, evidenceRecord(signature), null, null);
        assertEquals(1, covered.getResult(), codes(covered).toString());
        assertTrue(codes(covered).containsAll(List.of(2008, 4005)));
        // A record over the content instead yields 6028; the result stays 1 and 4005 is absent.
        VerificationResult other = check(signature, CONTENT, null, evidenceRecord(CONTENT), null, null);
        assertEquals(1, other.getResult());
        assertTrue(codes(other).contains(6028));
        assertFalse(codes(other).contains(4005));
    }

    @Test
    void ocspResponseFromTheSourceOrTheSignature() throws Exception {
        byte[] signature = sign(CONTENT, false, null, SIGNER);
        byte[] good = ocsp(CertificateStatus.GOOD);
        // The source ignores the certificate it is given and returns the good response every time.
        VerificationResult checked = check(signature, CONTENT, null, null, certificate -> good, null);
        assertEquals(1, checked.getResult(), codes(checked).toString());
        assertTrue(codes(checked).containsAll(List.of(2005, 4006)));
        // The verifier reports the same response it used, byte for byte.
        assertArrayEquals(good, checked.getOcspResponse().getEncoded());

        byte[] revoked = ocsp(revokedStatus());
        VerificationResult withdrawn = check(signature, CONTENT, null, null, certificate -> revoked, null);
        // A revoked signer gives result 7 with 6025 and 6024.
        assertEquals(7, withdrawn.getResult(), codes(withdrawn).toString());
        assertTrue(codes(withdrawn).containsAll(List.of(6025, 6024)));
        // Given six hours before signing without nextUpdate: a revocation still holds, a good status does not cover the signing time.
        for (CertificateStatus status : new CertificateStatus[] {revokedStatus(), CertificateStatus.GOOD}) {
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(ROOT.getSubject()));
            // thisUpdate is DAY / 4 ago, six hours; the null nextUpdate leaves the response with
            // no stated expiry.
            b.addResponse(new CertificateID(OcspTestData.sha1(), ROOT, SIGNER.getSerialNumber()), status, new Date(System.currentTimeMillis() - DAY / 4), (Date) null);
            // Signed by the root key and embedding no certificate, like the responses from ocsp.
            byte[] older = OcspTestData.ocsp(b, "SHA256withRSA", ROOT_KEY.getPrivate(), null, new Date());
            VerificationResult result = check(signature, CONTENT, null, null, certificate -> older, null);
            // In BouncyCastle CertificateStatus.GOOD is null, so status == null picks the good
            // case: result 1 with 6033, while revoked gives 7 with 6024.
            assertEquals(status == null ? 1 : 7, result.getResult(), codes(result).toString());
            assertTrue(codes(result).contains(status == null ? 6033 : 6024), codes(result).toString());
        }

        // A source that finds nothing yields 5006.
        VerificationResult none = check(signature, CONTENT, null, null, certificate -> null, null);
        assertTrue(codes(none).contains(5006));
        CMSSignedData s = new CMSSignedData(signature);
        // Puts the good response into the SignedData's revocation choices as an OCSP
        // OtherRevocationInfoFormat, keeping certificates and attribute certificates.
        byte[] embedding = CMSSignedData.replaceCertificatesAndCRLs(s, s.getCertificates(), s.getAttributeCertificates(), new CollectionStore<>(
                List.of(new OtherRevocationInfoFormat(CMSObjectIdentifiers.id_ri_ocsp_response, OCSPResponse.getInstance(good))))).getEncoded();
        // With the source returning null, the response inside the signature is used instead and
        // reported byte for byte.
        VerificationResult embedded = check(embedding, CONTENT, null, null, certificate -> null, null);
        assertEquals(1, embedded.getResult(), codes(embedded).toString());
        assertTrue(codes(embedded).containsAll(List.of(2005, 4006)));
        assertArrayEquals(good, embedded.getOcspResponse().getEncoded());
        // adbe-revocationInfoArchival: a signed attribute with the OCSP responses in [1].
        byte[] archival = sign(CONTENT, false, new AttributeTable(new Attribute(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8"),
                new DERSet(new DERSequence(new DERTaggedObject(1, new DERSequence(OCSPResponse.getInstance(revoked))))))), SIGNER);
        // A revoked response carried in the signed attribute also leads to result 7, with the
        // source returning nothing.
        VerificationResult archived = check(archival, CONTENT, null, null, certificate -> null, null);
        assertEquals(7, archived.getResult(), codes(archived).toString());
    }

    @Test
    void ocspResponderMustBeAuthorisedByTheIssuer() throws Exception {
        byte[] signature = sign(CONTENT, false, null, SIGNER);
        // Serial 8, the same CA_KEY as the TSA and issued by the root, but with OCSP signing as
        // its extended key usage.
        X509CertificateHolder responder = OcspTestData.certificate("CN=Example OCSP", CA_KEY.getPublic(), "CN=Example Root", ROOT_KEY.getPrivate(),
                "SHA256withRSA", BigInteger.valueOf(8), new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()));
        // Signed with CA_KEY and embedding the responder certificate, since the responder is not
        // the root.
        byte[] delegated = ocsp(CertificateStatus.GOOD, SIGNER.getSerialNumber(), responder, CA_KEY.getPrivate());
        assertTrue(codes(check(signature, CONTENT, null, null, certificate -> delegated, null)).contains(4006));
        // The TSA's certificate, issued by the root too, does not allow OCSP signing.
        byte[] unauthorised = ocsp(CertificateStatus.GOOD, SIGNER.getSerialNumber(), TSA, CA_KEY.getPrivate());
        VerificationResult refused = check(signature, CONTENT, null, null, certificate -> unauthorised, null);
        // The response is refused with 6033 and the signer's status is never confirmed.
        assertTrue(codes(refused).contains(6033), codes(refused).toString());
        assertFalse(codes(refused).contains(4006));
    }

    @Test
    void revokedAttributeCertificateOfTheSigner() throws Exception {
        long now = System.currentTimeMillis();
        // Attribute certificate for SIGNER, serial 9, valid from a day before to a day after now,
        // with role Notary, signed by the root.
        X509AttributeCertificateHolder role = new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(SIGNER),
                new AttributeCertificateIssuer(ROOT.getSubject()), BigInteger.valueOf(9), new Date(now - DAY), new Date(now + DAY))
                .addAttribute(X509AttributeIdentifiers.id_at_role, new RoleSyntax("Notary")).build(OcspTestData.signer("SHA256withRSA", ROOT_KEY.getPrivate()));
        CMSSignedData s = new CMSSignedData(sign(CONTENT, false, null, SIGNER));
        // Adds the attribute certificate to the signature's attribute-certificate store; the null
        // drops any CRLs.
        byte[] signature = CMSSignedData.replaceCertificatesAndCRLs(s, s.getCertificates(), new CollectionStore<>(List.of(role)), null).getEncoded();
        byte[] good = ocsp(CertificateStatus.GOOD);
        // Revoked status for the root-issued serial of the attribute certificate.
        byte[] revoked = ocsp(revokedStatus(), role.getSerialNumber(), ROOT, ROOT_KEY.getPrivate());
        byte[] encoded = role.getEncoded();
        // The source gets encoded certificate bytes, so the attribute certificate is recognised by
        // comparing them with its encoding; every other certificate gets the good response.
        VerificationResult result = check(signature, CONTENT, null, null, c -> Arrays.equals(c, encoded) ? revoked : good, null);
        assertEquals(7, result.getResult(), codes(result).toString());
        // The signer's own certificate still checks good (2005, 4006), but the revoked attribute
        // certificate (2016, 6024) makes the result 7.
        assertTrue(codes(result).containsAll(List.of(2003, 2016, 6024, 2005, 4006)));
    }

    @Test
    void crlSourceRevokesTheSigner() throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(ROOT.getSubject(), new Date());
        // Entry for the signer, revoked 12 hours ago for key compromise.
        b.addCRLEntry(SIGNER.getSerialNumber(), new Date(System.currentTimeMillis() - DAY / 2), CRLReason.keyCompromise);
        X509CRLHolder crl = b.build(OcspTestData.signer("SHA256withRSA", ROOT_KEY.getPrivate()));
        CrlSource source = certificate -> {
            // Looks up the serial of whichever certificate is asked about; a serial not on the
            // list yields null.
            X509CRLEntryHolder entry = crl.getRevokedCertificate(Certificate.getInstance(certificate).getSerialNumber().getValue());
            // Reports the CRL's thisUpdate and the revocation date, or null when the certificate
            // is not listed.
            return new CrlCheckResult(crl.toASN1Structure().getThisUpdate().getDate(), entry == null ? null : entry.getRevocationDate());
        };
        // No OCSP source, so only the CRL decides revocation.
        VerificationResult revoked = check(sign(CONTENT, false, null, SIGNER), CONTENT, null, null, null, source);
        // The signer's CRL entry leads to result 7 with 2007, 6026 and 6025.
        assertEquals(7, revoked.getResult(), codes(revoked).toString());
        assertTrue(codes(revoked).containsAll(List.of(2007, 6026, 6025)));
    }

    @Test
    void archiveTimestampV3CoversTheSignatureUntilACertificateIsRemoved() throws Exception {
        // Both SIGNER and ROOT go into the certificates, so the index below holds two hashes.
        byte[] signature = sign(CONTENT, false, null, SIGNER, ROOT);
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        // Hashes each certificate's DER encoding in the order the SignedData stores them.
        for (ASN1Encodable c : SignedData.getInstance(new CMSSignedData(signature).toASN1Structure().getContent()).getCertificates())
            hashes.add(new DEROctetString(sha256(c.toASN1Primitive().getEncoded())));
        // The hash index holds the certificate hashes followed by two empty sequences.
        AttributeTable index = new AttributeTable(new Attribute(new ASN1ObjectIdentifier("0.4.0.19122.1.5"),
                new DERSet(new DERSequence(new ASN1Encodable[] {new DERSequence(hashes), new DERSequence(), new DERSequence()}))));
        ASN1ObjectIdentifier archiveTimestampV3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
        // The imprint depends on the signer and the token's hash index, not on the token's own imprint.
        byte[] draft = withUnsigned(signature, archiveTimestampV3, stamp(new byte[32], new Date(), index));
        // The draft carries the index so the container can compute the imprint; its own 32-byte
        // imprint plays no part.
        byte[] imprint = new CmsSignatureContainer(draft).getArchiveTimestampV3Data(0, CONTENT, 0);
        // The real token stamps that imprint and carries the same index.
        byte[] archived = withUnsigned(signature, archiveTimestampV3, stamp(imprint, new Date(), index));
        VerificationResult valid = check(archived, CONTENT, null, null, null, null);
        assertEquals(1, valid.getResult(), codes(valid).toString());
        assertTrue(codes(valid).containsAll(List.of(2018, 4010)));
        // Other content changes the imprint, so the verifier reports 6045.
        assertTrue(codes(check(archived, "Another text".getBytes(UTF_8), null, null, null, null)).contains(6045));

        CMSSignedData s = new CMSSignedData(archived);
        // Keeping only SIGNER removes ROOT, whose hash the index still lists; the verifier reports
        // 6044.
        byte[] stripped = CMSSignedData.replaceCertificatesAndCRLs(s, new CollectionStore<>(List.of(SIGNER)), null, null).getEncoded();
        assertTrue(codes(check(stripped, CONTENT, null, null, null, null)).contains(6044));
    }
}
