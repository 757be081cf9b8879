package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Checks a certificate's revocation status with an OCSP response: the single response for the
 * certificate, the response's signature and its responder's authorisation, and the status at the
 * response's check date.
 */
public class OcspVerifier {

    /** Extended key usage of OCSP responders (id-kp-OCSPSigning). */
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    /**
     * The list is kept as given, not copied; contains() compares responders by X509CertificateData
     * equality.
     */
    private final List<X509CertificateData> trustedResponders;

    /**
     * @param trustedResponders Certificates trusted as OCSP responders as they are (the trust anchors).
     */
    public OcspVerifier(List<X509CertificateData> trustedResponders) {
        this.trustedResponders = trustedResponders;
    }

    /**
     * Verifies the revocation status of certificate at ocspResponse.getCheckDate(). The
     * VerificationMessages of the check go into ocspResponse.getMessageList(), its text lines into
     * ocspResponse.getMessages(). Good: 4006; revoked: 6024; else 6033 with the reason.
     *
     * @param certificate The certificate whose status is checked.
     * @param issuer The certificate of its issuer.
     * @param basicResponse The basic OCSP response; null when the response status is not successful.
     * @param ocspResponse The OCSP response.
     * @param chainValidator Validates the chain of a responder the issuer did not authorise.
     * @param trustedResponder The DER encoding of a further trusted responder certificate, or null.
     * @param lenient True to accept a responder the issuer did not authorise when its chain ends in
     *   a trust anchor.
     * @throws VerificationException With error code 308 when the certificate was revoked at the
     *   check date; with code 0 when the response does not establish the status.
     */
    public void verify(CertificateData certificate, X509CertificateData issuer, AsnSequence basicResponse, OcspResponse ocspResponse, CertificateChainValidator chainValidator, byte[] trustedResponder, boolean lenient) throws VerificationException {
        // The raw list takes VerificationMessage objects; the check's text lines go into the
        // separate string list.
        List messageList = ocspResponse.getMessageList();
        List<String> lines = ocspResponse.getMessages();
        Date checkDate = ocspResponse.getCheckDate();
        try {
            // An unsuccessful response status carries no basic response, so it is reported before
            // anything is read from it.
            if (null == basicResponse) {
                throw new VerificationException("The OCSP response status is: " + ocspResponse.getResponseStatusText());
            }
            // The single response is matched on serial, issuer name hash and issuer key hash. A
            // response about another certificate fails here, before its signature is checked.
            SingleResponse single = find(ocspResponse, certificate.getEncoded(), issuer);
            if (null == single) {
                throw new VerificationException("The OCSP response holds no status of the certificate.");
            }
            if (!ocspResponse.verifySignature(issuer)) {
                throw new VerificationException("The signature of the OCSP response is not valid.");
            }
            checkResponder(ocspResponse.getSignerCert(), issuer, ocspResponse.getProducedAt(), chainValidator, trustedResponder, lenient, lines);
            Date thisUpdate = single.getThisUpdate();
            Date nextUpdate = single.getNextUpdate();
            // A revocation at or before the check date holds whenever the response was given.
            Date revoked = single.getRevocationTime();
            // Status 1 is revoked. A revocation time after the check date does not count, so the
            // certificate still passes as good at that date.
            if (1 == single.getStatus() && !revoked.after(checkDate)) {
                lines.add("OCSP: the certificate was revoked at " + revoked + ".");
                messageList.add(new VerificationMessage(6024, revoked));
                throw new VerificationException("The certificate was revoked at " + revoked + ".", 308);
            }
            // Another status holds at the check date when it was given at or after that date, or
            // when the responder announced no newer status before it.
            if (thisUpdate.before(checkDate) && (null == nextUpdate || nextUpdate.before(checkDate))) {
                throw new VerificationException("The OCSP response of " + thisUpdate + " does not cover the check date " + checkDate + ".");
            }
            // Unknown (status 2) is only reached once the response covers the check date, so a
            // stale response is reported as stale first.
            if (2 == single.getStatus()) {
                throw new VerificationException("The OCSP responder does not know the certificate.");
            }
            // Here revoked is non-null only for a revocation after the check date.
            lines.add("OCSP: the certificate was good at " + thisUpdate + (null == revoked ? "." : ", it was revoked at " + revoked + " after the check date " + checkDate + "."));
            messageList.add(new VerificationMessage(4006, thisUpdate));
        } catch (VerificationException e) {
            // A revocation already added its own line and message 6024, so it gets no 6033 as
            // well.
            if (308 != e.getErrorCode()) {
                fail(e.getMessage(), lines, messageList);
            }
            throw e;
        } catch (Exception e) {
            fail(e.getMessage(), lines, messageList);
            throw new VerificationException("The OCSP response cannot be checked: " + e.getMessage());
        }
    }

    private static void fail(String reason, List<String> lines, List messageList) {
        lines.add("OCSP: " + reason);
        messageList.add(new VerificationMessage(6033, reason));
    }

    /**
     * Checks that the responder may give the status of the issuer's certificates: the issuer
     * itself, a trusted responder, or a responder certificate of the issuer with the OCSP signing
     * extended key usage, valid when the response was produced; when lenient, also a responder
     * whose chain ends in a trust anchor.
     */
    private void checkResponder(X509CertificateData responder, X509CertificateData issuer, Date producedAt, CertificateChainValidator chainValidator, byte[] trustedResponder, boolean lenient, List<String> lines) throws Exception {
        // The issuer itself, a trust anchor, or the extra trusted certificate (compared by its DER
        // bytes) is accepted with no further check.
        if (responder.equals(issuer) || trustedResponders.contains(responder) || Arrays.equals(responder.getEncoded(), trustedResponder)) {
            return;
        }
        X509Certificate r = CertificateChainValidator.toX509(responder);
        X509Certificate ca = CertificateChainValidator.toX509(issuer);
        // A delegated responder must name the issuer as its issuer and carry OCSP signing. The
        // name match alone proves nothing, so its signature is then verified with the issuer's
        // key.
        if (r.getIssuerX500Principal().equals(ca.getSubjectX500Principal()) && null != r.getExtendedKeyUsage() && r.getExtendedKeyUsage().contains(OCSP_SIGNING)) {
            r.verify(ca.getPublicKey());
            // Validity is taken at producedAt, not now, so an expired responder certificate still
            // holds for a response it made while valid. Both calls throw on failure.
            r.checkValidity(producedAt);
            return;
        }
        // Only a chain validation result of 1 accepts the responder. The validator's output lines
        // go into the same list as the OCSP lines.
        if (lenient && 1 == chainValidator.validate(responder, producedAt, lines, lines, new ArrayList(), new ArrayList<>(), false, false, false, null, false)) {
            lines.add("OCSP: the responder " + r.getSubjectX500Principal() + " is not authorised by the issuer, but its chain ends in a trust anchor.");
            return;
        }
        throw new VerificationException("The OCSP responder " + r.getSubjectX500Principal() + " is not authorised by the issuer " + ca.getSubjectX500Principal() + ".");
    }

    /**
     * Finds the single response for a certificate by its CertId: the serial number, the hash of
     * the issuer's name and, when the issuer is given, the hash of the issuer's public key.
     *
     * @param response The OCSP response.
     * @param certificate The DER encoded public key or attribute certificate.
     * @param issuer The issuer's certificate or null.
     * @return The single response or null.
     */
    static SingleResponse find(OcspResponse response, byte[] certificate, X509CertificateData issuer) throws Exception {
        X500Name issuerName;
        BigInteger serial;
        try {
            // Certificate.getInstance throws a RuntimeException on anything that is not an X.509
            // certificate, and the bytes are then read as an attribute certificate.
            Certificate c = Certificate.getInstance(certificate);
            issuerName = c.getIssuer();
            serial = c.getSerialNumber().getValue();
        } catch (RuntimeException notX509) {
            AttributeCertificate c = new AttributeCertificate(certificate);
            issuerName = c.getIssuerName();
            serial = c.getSerialNumber();
        }
        if (null == response.getSingleResponses()) {
            return null;
        }
        for (SingleResponse single : response.getSingleResponses()) {
            CertId id = single.getCertId();
            // Each CertId names its own hash algorithm, so the hashes are computed again for each
            // single response. Without an issuer the key hash is not compared.
            if (serial.equals(id.getSerialNumber())
                && Arrays.equals(id.getIssuerNameHash(), hash(id, issuerName.getEncoded(ASN1Encoding.DER)))
                && (null == issuer || Arrays.equals(id.getIssuerKeyHash(), hash(id, issuer.getPublicKeyBytes())))) {
                return single;
            }
        }
        return null;
    }

    private static byte[] hash(CertId id, byte[] data) throws UnsupportedAlgorithmException {
        // An unknown hash algorithm throws and ends the whole search, rather than skipping that
        // single response.
        Digest digest = DigestFactory.create(id.getHashAlgorithm().getAlgorithm());
        digest.update(data);
        return digest.digest();
    }
}
