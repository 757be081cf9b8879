/*
 * Builds a three-certificate RSA test PKI when the class loads, then makes CMS signatures with
 * BouncyCastle for the verification tests to check. Static fields initialize in textual order, so
 * SERIAL, ROOT_KEY and CA_KEY must come before the certificates, because issue reads them to pick
 * the signing key and the serial number. sign wraps content in a SignedData signed by SIGNER_KEY,
 * and verify passes that signature to SignatureVerifier with a fixed set of options. codes and
 * value read the resulting report messages back for assertions.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.KeyPair;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

/** A small PKI (root, CA, signer) and CMS signatures made with BouncyCastle for the verification tests. */
final class CmsTestData {

    /**
     * Each issue call increments this first, so serials start at 101 and stay distinct across
     * every certificate made in one run.
     */
    private static final AtomicLong SERIAL = new AtomicLong(100);
    static final KeyPair ROOT_KEY = OcspTestData.keyPair("RSA", 2048);
    static final KeyPair CA_KEY = OcspTestData.keyPair("RSA", 2048);
    static final KeyPair SIGNER_KEY = OcspTestData.RSA_2048;
    /**
     * Subject and issuer are the same name, so issue signs this one with ROOT_KEY itself, making
     * it self-signed.
     */
    static final X509CertificateHolder ROOT = issue("CN=Example Root", "CN=Example Root", ROOT_KEY, KeyUsage.keyCertSign, true);
    static final X509CertificateHolder CA = issue("CN=Example CA", "CN=Example Root", CA_KEY, KeyUsage.keyCertSign, true);
    /** The signer's certificate, issued by the root. */
    static final X509CertificateHolder SIGNER = issue("CN=Alice Signer,O=Example Org,C=DE", "CN=Example Root", SIGNER_KEY,
            KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false);

    /**
     * Holds only static data and helpers, so no instances are made.
     */
    private CmsTestData() {
    }

    /** A certificate valid from yesterday for a year, for the key (SIGNER_KEY unless a CA), signed by the issuer's key. */
    static X509CertificateHolder issue(String subject, String issuer, KeyPair key, int keyUsage, boolean ca) {
        try {
            // The issuer key is chosen by exact string match; any issuer name other than the
            // root's is signed with CA_KEY.
            KeyPair issuerKey = issuer.equals("CN=Example Root") ? ROOT_KEY : CA_KEY;
            long now = System.currentTimeMillis();
            // Validity runs from one day before now to 365 days after; 365L keeps the product in
            // long, since 365 * 86400000 = 31,536,000,000 overflows int.
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(SERIAL.incrementAndGet()),
                    new Date(now - 86400000L), new Date(now + 365L * 86400000), new X500Name(subject), key.getPublic());
            // Both extensions are marked critical; BasicConstraints(ca) sets the CA flag only for
            // the root and the intermediate.
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            return b.build(OcspTestData.signer("SHA256withRSA", issuerKey.getPrivate()));
        } catch (Exception e) {
            // Checked exceptions are wrapped so issue can run inside static field initializers.
            throw new IllegalStateException(e);
        }
    }

    /** A CMS signature by SIGNER_KEY over content, for the first certificate, holding the certificates and signed attributes. */
    static byte[] sign(byte[] content, boolean enveloping, AttributeTable attributes, X509CertificateHolder... certificates) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                .build(OcspTestData.signer("SHA256withRSA", SIGNER_KEY.getPrivate()), certificates[0]));
        // Every certificate passed, the signer's included, is embedded in the SignedData.
        g.addCertificates(new CollectionStore<>(Arrays.asList(certificates)));
        // With enveloping true the content is embedded in the signature; with false it is left
        // out, so the verifier must be given the content separately.
        return g.generate(new CMSProcessableByteArray(content), enveloping).getEncoded();
    }

    static X509CertificateData data(X509CertificateHolder certificate) throws Exception {
        // Re-reads the BouncyCastle holder's DER through this code's own certificate class.
        return new X509CertificateData(certificate.getEncoded());
    }

    /** Verifies as the example does; a null signature checks the signer certificates alone. */
    static VerificationResult verify(List<X509CertificateData> anchors, byte[] signature, byte[] content,
            X509CertificateData[] signerCertificates, Connection db) {
        // Only the anchors, signature, content, signer certificates and database connection vary
        // between tests; the name "signature.p7s", the current date and every other argument stay
        // fixed.
        return SignatureVerifier.verify(new ValidatorFactory(anchors, false, false), signature, null, "signature.p7s", content,
                null, null, null, null, null, 0, null, false, true, 0, null, signerCertificates, false, null, false, false, true,
                new Date(), db);
    }

    static List<Integer> codes(VerificationResult result) {
        // Keeps report order, so failure messages show the codes in the order the verifier
        // produced them.
        return result.getReportMessages().stream().map(VerificationMessage::getCode).collect(Collectors.toList());
    }

    /** The English value of the first report message with this code. */
    static String value(VerificationResult result, int code) {
        for (VerificationMessage m : result.getReportMessages()) {
            if (m.getCode() == code) return m.getValue("en");
        }
        // When no message has the code, the failure lists every code that was reported.
        throw new AssertionError("no message " + code + " in " + codes(result));
    }
}
