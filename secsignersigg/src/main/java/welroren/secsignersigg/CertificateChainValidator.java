package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Builds and checks certificate chains from a signer certificate to a trust anchor, from the
 * certificates it has been given.
 */
public class CertificateChainValidator
{
    /**
     * Insertion order is kept, so findIssuer tries anchors and certificates in the order they were
     * given. X509Certificate keys compare by their encoding.
     */
    private final Map<X509Certificate, CertificateData> anchors = new LinkedHashMap<>();
    private final Map<X509Certificate, CertificateData> certificates = new LinkedHashMap<>();
    private final TrustedListRegistry trustedListRegistry;

    CertificateChainValidator(List<X509CertificateData> trustAnchors, TrustedListRegistry trustedListRegistry)
    {
        // Anchors are parsed once here; one that is not X.509 makes the constructor throw
        // IllegalArgumentException.
        for (X509CertificateData anchor : trustAnchors)
            anchors.put(toX509(anchor), anchor);
        this.trustedListRegistry = trustedListRegistry;
    }

    /**
     * Adds certificates in which issuers may be found.
     */
    public void addCertificates(CertificateData[] certificateData)
    {
        // A certificate with the same encoding as an earlier one replaces that entry.
        for (CertificateData certificate : certificateData)
            certificates.put(toX509(certificate), certificate);
    }

    /**
     * @return The trusted-list levels of the certificates, by subject key.
     */
    public TrustedListRegistry getTrustedListRegistry()
    {
        return trustedListRegistry;
    }

    /**
     * Builds the chain signer, issuer, ... as far as issuers are found, and checks up to the first
     * trust anchor that each certificate is valid at the date and that each issuer is a CA
     * certificate; an issuer is taken only when its key verifies the certificate.
     *
     * @param date The date of the check; null for now.
     * @param messages The list the texts of the verdict are added to.
     * @param details The list a text line per certificate is added to.
     * @param chain The list the chain's certificates are added to, signer first.
     * @param reportMessages The list the VerificationMessages of the chain are added to.
     * @return 1 when the chain reaches a trust anchor and all checks pass, 0 when it ends in a
     *         self-signed certificate that is no trust anchor or a check fails, -1 when an issuer
     *         is missing. The other parameters are the caller's settings for revocation and
     *         trusted lists, which are checked apart from the chain.
     */
    public int validate(X509CertificateData signer, Date date, List<String> messages, List<String> details, List chain, List<VerificationMessage> reportMessages, boolean qualifiedOcsp, boolean lenientOcsp, boolean verifyMessageImprint, Boolean trustedListsTrusted, boolean taintSettings)
    {
        Date checkDate = date == null ? new Date() : date;
        List<X509Certificate> built = new ArrayList<>();
        X509Certificate certificate = toX509(signer);
        CertificateData data = signer;
        boolean anchored = false;
        int failure = 0;
        Map.Entry<X509Certificate, CertificateData> issuer;
        while (true)
        {
            // Every certificate reached is listed, including the anchor and any certificates above
            // it.
            built.add(certificate);
            chain.add(data);
            reportMessages.add(new VerificationMessage(1011, certificate.getSubjectX500Principal().getName(X500Principal.RFC1779)));
            details.add("Certificate " + certificate.getSubjectX500Principal().getName(X500Principal.RFC1779) + ", issuer " + certificate.getIssuerX500Principal().getName(X500Principal.RFC1779)
                    + ", valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter());
            // Certificates above the first anchor are listed but not checked for validity.
            if (!anchored)
            {
                try
                {
                    certificate.checkValidity(checkDate);
                }
                catch (CertificateException e)
                {
                    // failure keeps only the last code set, so a later 6067 replaces an earlier
                    // 6065.
                    failure = 6065;
                }
                // Once true, anchored stays true for the rest of the chain.
                anchored = anchors.containsKey(certificate);
            }
            issuer = findIssuer(certificate, data);
            // A self-signed certificate ends the chain.
            if (issuer == null || built.contains(issuer.getKey()))
                break;
            // getBasicConstraints returns -1 for a certificate that is not a CA. The issuer of the
            // last unanchored certificate is checked even when it is itself the anchor.
            if (!anchored && issuer.getKey().getBasicConstraints() < 0)
                failure = 6067;
            certificate = issuer.getKey();
            data = issuer.getValue();
        }
        // The chain scores -1 only when it ends for lack of an issuer without reaching an anchor.
        // An anchored chain is 1 even when no issuer was found above the anchor.
        int status = anchored ? 1 : issuer == null ? -1 : 0;
        if (failure != 0)
        {
            addVerdict(failure, messages, reportMessages);
            // A failed check lowers 1 to 0 but leaves -1 as it is.
            status = Math.min(status, 0);
        }
        addVerdict(status == 1 ? 4021 : status == 0 ? 6063 : 6064, messages, reportMessages);
        return status;
    }

    /**
     * Finds the issuer of the attribute certificate among the trust anchors and certificates by its
     * signature, validates the issuer's chain as validate does, and checks that the attribute
     * certificate is valid at the date.
     *
     * @param chain The list the attribute certificate and its issuer's chain are added to.
     * @return As validate: 1 when the issuer's chain reaches a trust anchor and all checks pass, 0
     *         when a check fails, -1 when the issuer is missing.
     */
    public int validateAttributeCertificate(AttributeCertificate attributeCertificate, Date date, List messages, List details, List chain, List reportMessages, boolean qualifiedOcsp, boolean lenientOcsp, boolean verifyMessageImprint, boolean taintSettings)
    {
        Date checkDate = date == null ? new Date() : date;
        chain.add(attributeCertificate);
        details.add("Attribute certificate " + attributeCertificate.getSerialNumber() + ", issuer " + attributeCertificate.getIssuerName() + ", valid from " + attributeCertificate.getNotBefore() + " to " + attributeCertificate.getNotAfter());
        // Anchors are searched before other certificates, and the first candidate whose key
        // verifies the signature is taken.
        for (Map<X509Certificate, CertificateData> candidates : List.of(anchors, certificates))
        {
            for (CertificateData issuer : candidates.values())
            {
                if (issuer instanceof X509CertificateData && attributeCertificate.isSignedBy((X509CertificateData) issuer))
                {
                    int status = validate((X509CertificateData) issuer, checkDate, messages, details, chain, reportMessages, qualifiedOcsp, lenientOcsp, verifyMessageImprint, null, taintSettings);
                    // The validity period includes both its start and its end.
                    if (!checkDate.before(attributeCertificate.getNotBefore()) && !checkDate.after(attributeCertificate.getNotAfter()))
                        return status;
                    addVerdict(6065, messages, reportMessages);
                    return Math.min(status, 0);
                }
            }
        }
        addVerdict(6064, messages, reportMessages);
        return -1;
    }

    private static void addVerdict(int code, List<String> messages, List<VerificationMessage> reportMessages)
    {
        reportMessages.add(new VerificationMessage(code));
        // The label key is the code plus 60000000, so 6065 gives 60006065.
        messages.add(LabelResources.getLabel(60000000 + code));
    }

    /**
     * @return The trust anchor, certificate, or the certificate itself, whose subject is the
     *         certificate's issuer and whose key verifies its signature, or null.
     */
    private Map.Entry<X509Certificate, CertificateData> findIssuer(X509Certificate certificate, CertificateData data)
    {
        // The certificate itself is tried last, so it counts as self-signed only when no anchor or
        // other certificate verifies it. Map.of rejects a null data.
        for (Map<X509Certificate, CertificateData> candidates : List.of(anchors, certificates, Map.of(certificate, data)))
        {
            for (Map.Entry<X509Certificate, CertificateData> candidate : candidates.entrySet())
            {
                if (candidate.getKey().getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
                {
                    try
                    {
                        // A matching subject is not enough; the candidate's key must verify the
                        // signature. On failure the next candidate is tried.
                        certificate.verify(candidate.getKey().getPublicKey());
                        return candidate;
                    }
                    catch (GeneralSecurityException e)
                    {
                        Logger.debug("Key of " + candidate.getKey().getSubjectX500Principal() + " does not verify the certificate: " + e.getMessage());
                    }
                }
            }
        }
        return null;
    }

    static X509Certificate toX509(CertificateData certificate)
    {
        try
        {
            // A new instance is parsed on every call. It still serves as a map key because
            // certificates compare by encoding.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        }
        catch (CertificateException e)
        {
            throw new IllegalArgumentException("Not an X.509 certificate: " + e.getMessage(), e);
        }
    }

    /**
     * The trusted-list levels (TrustServiceLevels) of certificates.
     */
    public static class TrustedListRegistry
    {
        private final Map<CertificateIdentifier, Integer> levels;

        TrustedListRegistry(Map<CertificateIdentifier, Integer> levels)
        {
            this.levels = levels;
        }

        /**
         * @return The level of the certificate, or null when it is not listed.
         */
        public Integer getTrustLevel(CertificateIdentifier certificate)
        {
            return levels.get(certificate);
        }
    }
}
