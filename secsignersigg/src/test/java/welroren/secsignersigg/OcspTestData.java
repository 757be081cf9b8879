package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Keys, certificates and OCSP responses made with BouncyCastle for the tests. */
final class OcspTestData {

    /**
     * Handed to each getInstance and builder directly; this code does not register it with
     * Security.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Made once and shared by all test classes, CmsTestData's SIGNER_KEY included.
     */
    static final KeyPair RSA_2048 = keyPair("RSA", 2048);
    static final KeyPair EC_256 = keyPair("EC", 256);

    private OcspTestData() {
    }

    /** An RSA key pair of bits bits, or an EC key pair on the NIST curve of that size. */
    static KeyPair keyPair(String algorithm, int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
            // 256 gives secp256r1. Only sizes with such a curve name work; others throw
            // IllegalStateException.
            if (algorithm.equals("EC")) g.initialize(new ECGenParameterSpec("secp" + bits + "r1"));
            else g.initialize(bits);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An EC key pair on the named curve. */
    static KeyPair ecKeyPair(String curve) throws Exception {
        // Uses the BouncyCastle provider, so named curves such as secp521r1 give keys for the
        // PLAIN-ECDSA signers.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec(curve));
        return g.generateKeyPair();
    }

    static ContentSigner signer(String algorithm, PrivateKey key) throws Exception {
        // Always uses the BouncyCastle provider, which resolves names such as
        // SHA256withPLAIN-ECDSA and SHA256withRSAandMGF1.
        return new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key);
    }

    /** A certificate for subject's key, valid from a year ago for ten years, signed by the issuer's key. */
    static X509CertificateHolder certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            String algorithm, BigInteger serial, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from 365 days before now to 3650 days after.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial,
                new Date(now - 365L * 86400000), new Date(now + 3650L * 86400000), new X500Name(subject), key);
        // Marked CA, as a critical extension, exactly when the subject and issuer strings are
        // equal, so only self-signed certificates are CAs.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        // Extra extensions are added unchanged after basicConstraints.
        for (Extension e : extensions) b.addExtension(e);
        return b.build(signer(algorithm, issuerKey));
    }

    /** A self-signed CA certificate. */
    static X509CertificateHolder selfSigned(String subject, KeyPair keys, String algorithm) throws Exception {
        // Self-signed certificates always get serial 1.
        return certificate(subject, keys.getPublic(), subject, keys.getPrivate(), algorithm, BigInteger.ONE);
    }

    static DigestCalculator sha1() throws Exception {
        // SHA-1 for CertIDs, printed as 1.3.14.3.2.26.
        return new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
    }

    /** The CertID of the certificate with this serial number issued by issuer. */
    static CertificateID certId(X509CertificateHolder issuer, long serial) throws Exception {
        return new CertificateID(sha1(), issuer, BigInteger.valueOf(serial));
    }

    /** Signs the basic response and wraps it into a successful OCSP response. */
    static byte[] ocsp(BasicOCSPRespBuilder basic, String algorithm, PrivateKey key, X509CertificateHolder[] certs,
            Date producedAt) throws Exception {
        // The status is always successful; certs may be null to embed none.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                basic.build(signer(algorithm, key), certs, producedAt)).getEncoded();
    }
}
