package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Checks a certificate's revocation status with an OCSP response: the response's single response
 * for the certificate, the response's signature and its responder's authorisation, and the status
 * at the response's check date.
 */
public class OcspVerifier {

    /** Extended key usage of OCSP responders (id-kp-OCSPSigning). */
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    private final List<X509CertificateData> trustedResponders;

    /**
     * @param trustedResponders Certificates trusted as OCSP responders as they are (the trust anchors).
     */
    public OcspVerifier(List<X509CertificateData> trustedResponders) {
        this.trustedResponders = trustedResponders;
    }

    /**
     * Verifies the revocation status of certificate at ocspResponse.getCheckDate(). The
     * VerificationMessages go into ocspResponse.getMessageList(), text lines into
     * ocspResponse.getMessages().
     *
     * @param certificate The certificate whose status is checked.
     * @param issuer The certificate of its issuer.
     * @param basicResponse The basic OCSP response, null when the response status is not successful.
     * @param ocspResponse The OCSP response.
     * @param chainValidator Validates the chain of a responder that the issuer did not authorise.
     * @param trustedResponder The DER encoding of a responder certificate trusted for any issuer, or null.
     * @param lenient True to accept a responder the issuer did not authorise when its chain ends
     *   in a trust anchor.
     * @throws VerificationException With error code 308 when the certificate was revoked at the
     *   check date; with code 0 when the response cannot establish the status.
     */
    public void verify(CertificateData certificate, X509CertificateData issuer, AsnSequence basicResponse, OcspResponse ocspResponse, CertificateChainValidator chainValidator, byte[] trustedResponder, boolean lenient) throws VerificationException {
        List messageList = ocspResponse.getMessageList();
        List<String> lines = ocspResponse.getMessages();
        Date checkDate = ocspResponse.getCheckDate();
        try {
            if (null == basicResponse) {
                throw new VerificationException("The OCSP response status is " + ocspResponse.getResponseStatusText() + ".");
            }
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
            // The status holds for the check date when it was given at or after that date, or when
            // the responder promised no newer status before it.
            if (thisUpdate.before(checkDate) && (null == nextUpdate || nextUpdate.before(checkDate))) {
                throw new VerificationException("The OCSP response of " + thisUpdate + " does not cover the check date " + checkDate + ".");
            }
            switch (single.getStatus()) {
                case 0:
                    lines.add("OCSP: the certificate was good at " + thisUpdate + ".");
                    messageList.add(new VerificationMessage(4006, thisUpdate));
                    break;
                case 1:
                    Date revoked = single.getRevocationTime();
                    if (revoked.after(checkDate)) {
                        lines.add("OCSP: the certificate was revoked at " + revoked + ", after the check date " + checkDate + ".");
                        messageList.add(new VerificationMessage(4006, thisUpdate));
                        break;
                    }
                    lines.add("OCSP: the certificate was revoked at " + revoked + ".");
                    messageList.add(new VerificationMessage(6024, revoked));
                    throw new VerificationException("The certificate was revoked at " + revoked + ".", 308);
                default:
                    throw new VerificationException("The OCSP responder does not know the certificate.");
            }
        } catch (VerificationException e) {
            if (308 != e.getErrorCode()) {
                lines.add("OCSP: " + e.getMessage());
                messageList.add(new VerificationMessage(6033, e.getMessage()));
            }
            throw e;
        } catch (Exception e) {
            lines.add("OCSP: the response cannot be checked: " + e.getMessage());
            messageList.add(new VerificationMessage(6033, e.getMessage()));
            throw new VerificationException("The OCSP response cannot be checked: " + e.getMessage());
        }
    }

    /**
     * Checks that the responder may give the status of the issuer's certificates: it is the issuer
     * itself, the trusted responder, or a certificate of the issuer with the OCSP signing key
     * usage; when lenient, also a responder whose chain ends in a trust anchor.
     */
    private static void checkResponder(X509CertificateData responder, X509CertificateData issuer, Date producedAt, CertificateChainValidator chainValidator, byte[] trustedResponder, boolean lenient, List<String> lines) throws Exception {
        byte[] encoded = responder.getEncoded();
        if (Arrays.equals(encoded, issuer.getEncoded()) || Arrays.equals(encoded, trustedResponder)) {
            return;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate r = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        X509Certificate ca = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(issuer.getEncoded()));
        boolean delegated = r.getIssuerX500Principal().equals(ca.getSubjectX500Principal()) && null != r.getExtendedKeyUsage() && r.getExtendedKeyUsage().contains(OCSP_SIGNING);
        if (delegated) {
            r.verify(ca.getPublicKey());
            r.checkValidity(producedAt);
            return;
        }
        if (lenient && 1 == chainValidator.validate(responder, producedAt, lines, lines, new java.util.ArrayList(), new java.util.ArrayList<>(), false, false, false, null, false)) {
            lines.add("OCSP: the responder " + r.getSubjectX500Principal() + " was not authorised by the issuer but is trusted.");
            return;
        }
        throw new VerificationException("The OCSP responder " + r.getSubjectX500Principal() + " is not authorised by the issuer " + ca.getSubjectX500Principal() + ".");
    }

    /**
     * Finds the single response for a certificate by its CertId: serial number, hash of the
     * issuer's name and, when the issuer is given, hash of the issuer's public key.
     *
     * @param response The OCSP response.
     * @param certificate The DER encoded public key or attribute certificate.
     * @param issuer The issuer's certificate or null.
     * @return The single response or null.
     */
    static SingleResponse find(OcspResponse response, byte[] certificate, X509CertificateData issuer) {
        X500Name issuerName;
        BigInteger serial;
        ASN1Sequence seq = ASN1Sequence.getInstance(certificate);
        if (ASN1Sequence.getInstance(seq.getObjectAt(0)).getObjectAt(0) instanceof org.bouncycastle.asn1.ASN1TaggedObject || !(seq.getObjectAt(0) instanceof ASN1Sequence)) {
            Certificate c = Certificate.getInstance(seq);
            issuerName = c.getIssuer();
            serial = c.getSerialNumber().getValue();
        } else {
            Certificate c = Certificate.getInstance(seq);
            issuerName = c.getIssuer();
            serial = c.getSerialNumber().getValue();
        }
        for (SingleResponse single : response.getSingleResponses()) {
            CertId id = single.getCertId();
            AlgorithmIdentifier hash = new AlgorithmIdentifier(new org.bouncycastle.asn1.ASN1ObjectIdentifier(id.getHashAlgorithm().getAlgorithm().toString()));
            // TODO: adapt to CertId's getters
        }
        return null;
    }
}
