/*
 * Builds OCSP responses with BouncyCastle, signed with the keys and certificates from
 * OcspTestData, and runs them through OcspResponse. The tests check the getters and the formatted
 * text field by field, and that re-wrapping a parsed basic response gives the same DER. They
 * verify signatures with the embedded certificate or with one passed in, and a flipped byte in the
 * signed data must make verification fail. Other tests cover a responder identified by key hash, a
 * response with status only, inputs that are refused, and algorithms or key sizes refused as weak,
 * depending on the producedAt time.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.OcspTestData.*;

import java.security.KeyPair;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/** OCSP responses made by BouncyCastle, read, printed and verified through OcspResponse. */
class OcspResponseTest {

    /**
     * Used as both subject and issuer, so certificates issued under this name chain to the
     * self-signed one.
     */
    private static final String CA_NAME = "C=DE,O=Welroren,CN=Root CA";
    private static final Date PRODUCED = new Date(1718000000000L); // 2024-06-10 06:13:20 UTC

    /**
     * A Date becomes a DER GeneralizedTime and a byte[] a DER OCTET STRING, each as the value of a
     * non-critical extension; any other type fails the cast.
     */
    private static Extension ext(ASN1ObjectIdentifier oid, Object value) throws Exception {
        return new Extension(oid, false, value instanceof Date ? new ASN1GeneralizedTime((Date) value).getEncoded()
                : new DEROctetString((byte[]) value).getEncoded());
    }

    @Test
    void readsAndPrintsEveryField() throws Exception {
        X509CertificateHolder ca = selfSigned(CA_NAME, RSA_2048, "SHA256withRSA");
        KeyPair responderKeys = EC_256;
        // The responder's EC key is certified by the CA's RSA key, so the response is signed with
        // ECDSA while its certificate is signed with RSA.
        X509CertificateHolder responder = certificate("C=DE,O=Welroren,CN=OCSP Responder", responderKeys.getPublic(),
                CA_NAME, RSA_2048.getPrivate(), "SHA256withRSA", java.math.BigInteger.TEN);
        // thisUpdate is one minute before PRODUCED and nextUpdate one day after it; the expected
        // format strings depend on these offsets.
        Date thisUpdate = new Date(PRODUCED.getTime() - 60000), next = new Date(PRODUCED.getTime() + 86400000);
        Date revoked = new Date(1700000000000L), invalid = new Date(1690000000000L), cutoff = new Date(1500000000000L);
        byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8};

        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
        // Serials 1, 2 and 3 get good with a nextUpdate, revoked with reason keyCompromise plus an
        // invalidity date, and unknown without a nextUpdate.
        b.addResponse(certId(ca, 1), CertificateStatus.GOOD, thisUpdate, next);
        b.addResponse(certId(ca, 2), new RevokedStatus(revoked, CRLReason.keyCompromise), thisUpdate, null,
                new Extensions(ext(Extension.invalidityDate, invalid)));
        b.addResponse(certId(ca, 3), new UnknownStatus(), thisUpdate, (Date) null);
        // The nonce and the archive cutoff are the two response extensions that getNonce,
        // getArchiveCutoff and the format text are checked against.
        b.setResponseExtensions(new Extensions(new Extension[] {ext(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce),
            ext(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff, cutoff)}));
        // producedAt is fixed so the printed times are fixed; both the responder and the CA
        // certificates are embedded, which getCerts counts as 2.
        byte[] der = ocsp(b, "SHA256withECDSA", responderKeys.getPrivate(), new X509CertificateHolder[] {responder, ca}, PRODUCED);
        OcspResponse r = new OcspResponse(der);
        // A basic response wrapped again into a successful response encodes in DER as BouncyCastle does.
        assertArrayEquals(der, new OcspResponse(r.getBasicResponse(), true).getEncoded());

        assertEquals("successful", r.getResponseStatusText());
        assertEquals(PRODUCED, r.getProducedAt());
        assertArrayEquals(nonce, r.getNonce().getNonce());
        assertFalse(r.isNonceMissing());
        assertEquals(cutoff, r.getArchiveCutoff());
        assertEquals(2, r.getCerts().length);
        assertEquals("OCSP Responder", r.getSignerCert().getSubject().getCommonName());
        SingleResponse[] s = r.getSingleResponses();
        assertEquals(3, s.length);
        // Status codes read as 0 for good, 1 for revoked and 2 for unknown; the revocation reason
        // 1 is keyCompromise.
        assertEquals(0, s[0].getStatus());
        assertEquals(next, s[0].getNextUpdate());
        assertEquals(1, s[1].getStatus());
        assertEquals(1, s[1].getRevocationReason());
        assertEquals(invalid, s[1].getRevocationTime()); // the invalidity date extension wins
        assertEquals(2, s[2].getStatus());
        assertEquals(3, s[2].getCertId().getSerialNumber().intValue());
        assertArrayEquals(certId(ca, 3).getIssuerKeyHash(), s[2].getCertId().getIssuerKeyHash());

        // The expected texts include line breaks and runs of spaces, so they depend on the exact
        // indentation format uses for nested entries.
        String text = r.format("", false);
        for (String expected : new String[] {"responseStatus = successful", "responseType = 1.3.6.1.5.5.7.48.1.1",
            "version = 1", "[responderID (name)]", "CN=OCSP Responder, O=Welroren, C=DE",
            "producedAt = 2024-06-10 06:13:20 UTC", "hashAlgorithm =\n                            1.3.14.3.2.26",
            "serialNumber=\n                                2", "[good]", "[revoked]", "revocationTime = ",
            "keyCompromise", "[unknown]", "thisUpdate = 2024-06-10 06:12:20 UTC", "nextUpdate = 2024-06-11 06:13:20 UTC",
            "2.5.29.24 = 2023-07-22 04:26:40 UTC", "[responseExtensions]", "1.3.6.1.5.5.7.48.1.2 = 01 02 03 04 05 06 07 08",
            "1.3.6.1.5.5.7.48.1.6 = 2017-07-14 02:40:00 UTC", "signatureAlgorithm =\n            1.2.840.10045.4.3.2",
            "[certs]", "subject = CN=Root CA, O=Welroren, C=DE", "serialNumber = 10"}) {
            assertTrue(text.contains(expected), expected + " missing in\n" + text);
        }
        // With null the embedded responder certificate, the one getSignerCert returns, supplies
        // the key.
        assertTrue(r.verifySignature(null));
    }

    @Test
    void responderByKeyHashStatusOnlyAndRefusedInput() throws Exception {
        X509CertificateHolder ca = selfSigned(CA_NAME, RSA_2048, "SHA256withRSA");
        // The responder is named by a SHA-1 hash of the CA's public key, not by its name.
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(ca.getSubjectPublicKeyInfo(), sha1());
        b.addResponse(certId(ca, 7), CertificateStatus.GOOD);
        OcspResponse r = new OcspResponse(ocsp(b, "SHA256withRSA", RSA_2048.getPrivate(),
                new X509CertificateHolder[] {ca}, new Date()));
        assertTrue(r.format("", false).contains("[responderID (key)]"));
        // The response has no nonce extension, so it is reported as missing.
        assertTrue(r.isNonceMissing());
        // Here the signer certificate is found by matching the key hash, which points to the CA
        // itself.
        assertEquals("CN=Root CA, O=Welroren, C=DE", r.getSignerCert().getSubject().format(false));
        assertTrue(r.verifySignature(null));

        // A non-successful status carries no response bytes, so format prints only the status and
        // there is no basic response.
        OcspResponse later = new OcspResponse(new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded());
        assertEquals("{\n    responseStatus = try again later\n}", later.format("", false));
        assertNull(later.getBasicResponse());

        // Bytes 04 01 00 are an OCTET STRING, not the SEQUENCE an OCSP response needs.
        assertThrows(ParseException.class, () -> new OcspResponse(new byte[] {4, 1, 0}));
        // The status is successful, but the response type OID is not the basic one, so the
        // constructor refuses it.
        byte[] notBasic = new OCSPResp(new OCSPResponse(new OCSPResponseStatus(0), new ResponseBytes(
                new ASN1ObjectIdentifier("1.2.3.4"), new DEROctetString(new byte[] {5, 0})))).getEncoded();
        assertThrows(ParseException.class, () -> new OcspResponse(notBasic));
    }

    @ParameterizedTest
    @CsvSource({"SHA256withRSA, RSA", "SHA256withRSAandMGF1, RSA", "SHA384withRSAandMGF1, RSA", "SHA256withECDSA, EC",
        "SHA256withPLAIN-ECDSA, secp256r1", "SHA512withPLAIN-ECDSA, secp521r1"})
    void verifiesWithEmbeddedOrGivenCertificateAndDetectsChanges(String algorithm, String keyType) throws Exception {
        // "EC" and "RSA" reuse the shared key pairs; any other keyType names a curve for
        // ecKeyPair, as the PLAIN-ECDSA rows do.
        KeyPair keys = keyType.equals("EC") ? EC_256 : keyType.equals("RSA") ? RSA_2048 : ecKeyPair(keyType);
        X509CertificateHolder cert = selfSigned(CA_NAME, keys, algorithm);
        // The embedded pass puts the certificate in the response and verifies with null; the other
        // pass leaves certs out and passes the certificate in.
        for (boolean embedded : new boolean[] {true, false}) {
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(cert.getSubject()));
            CertificateID id = certId(cert, 99);
            b.addResponse(id, CertificateStatus.GOOD);
            byte[] der = ocsp(b, algorithm, keys.getPrivate(), embedded ? new X509CertificateHolder[] {cert} : null, new Date());
            X509CertificateData given = embedded ? null : new X509CertificateData(cert.getEncoded());
            assertTrue(new OcspResponse(der).verifySignature(given), algorithm);

            // The issuer key hash lies in the signed response data, so flipping the low bit of its
            // first byte must break the signature.
            int at = indexOf(der, id.getIssuerKeyHash());
            der[at] ^= 1;
            assertFalse(new OcspResponse(der).verifySignature(given), algorithm);
        }
    }

    @Test
    void weakAlgorithmsAtProducedAtAreRefused() throws Exception {
        X509CertificateHolder ca = selfSigned(CA_NAME, RSA_2048, "SHA256withRSA");
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
        b.addResponse(certId(ca, 1), CertificateStatus.GOOD);
        X509CertificateHolder[] certs = {ca};
        // MD5 is refused even with producedAt set to now, and the exception names the digest.
        OcspResponse md5 = new OcspResponse(ocsp(b, "MD5withRSA", RSA_2048.getPrivate(), certs, new Date()));
        assertEquals("MD5", assertThrows(WeakAlgorithmException.class, () -> md5.verifySignature(null)).getAlgorithmName());

        KeyPair small = keyPair("RSA", 1024);
        X509CertificateHolder smallCa = selfSigned(CA_NAME, small, "SHA256withRSA");
        OcspResponse recent = new OcspResponse(ocsp(b, "SHA256withRSA", small.getPrivate(), new X509CertificateHolder[] {smallCa}, new Date()));
        assertEquals("RSA", assertThrows(WeakAlgorithmException.class, () -> recent.verifySignature(null)).getAlgorithmName());
        // The builder b is reused; each ocsp call builds and signs a fresh response with the given
        // time.
        OcspResponse old = new OcspResponse(ocsp(b, "SHA256withRSA", small.getPrivate(), new X509CertificateHolder[] {smallCa},
                new Date(1136073600000L))); // 2006-01-01
        assertTrue(old.verifySignature(null));

        EcdsaVerifier ecdsa = new EcdsaVerifier(null); // an EC key below 250 bits is not suitable after 2015
        assertEquals("ECDSA", assertThrows(WeakAlgorithmException.class,
                () -> ecdsa.checkValidity(null, new Date(), true, 224, 224, false, null)).getAlgorithmName());
        // The same 224-bit sizes at an earlier date pass without an exception.
        ecdsa.checkValidity(null, new Date(1262304000000L), true, 224, 224, false, null); // 2010-01-01
    }

    /**
     * Returns the first index where part occurs in data, and fails the test when it never occurs.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (java.util.Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
        }
        throw new AssertionError("not found");
    }
}
