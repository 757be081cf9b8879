package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * An X.509 attribute certificate (RFC 5755) that a signature carries for its signer, e.g. with a
 * role or a power of representation.
 */
public class AttributeCertificate extends CertificateData {

    private final X509AttributeCertificateHolder certificate;

    /**
     * Reads an attribute certificate.
     * @param encoded The DER encoded AttributeCertificate.
     */
    public AttributeCertificate(byte[] encoded) throws IOException {
        this(new X509AttributeCertificateHolder(encoded));
    }

    AttributeCertificate(X509AttributeCertificateHolder certificate) {
        this.certificate = certificate;
    }

    @Override
    public byte[] getEncoded() {
        try {
            // The abstract getEncoded declares no checked exception, so the holder's IOException
            // is rethrown unchecked.
            return certificate.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return null, as an attribute certificate has no public key. */
    @Override
    public byte[] getSubjectKey() {
        return null;
    }

    /** @return The serial number the issuer gave this certificate. */
    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    /** @return The distinguished name of the issuer. */
    public X500Name getIssuerName() {
        // Only the first of the issuer's directory names is returned.
        return certificate.getIssuer().getNames()[0];
    }

    /** @return The start of the validity period. */
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    /** @return The end of the validity period. */
    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    /**
     * @param holder A public key certificate.
     * @return True, if this attribute certificate was issued for the holder of that certificate.
     */
    public boolean isHeldBy(X509CertificateData holder) {
        try {
            // A holder whose encoding cannot be read as a certificate counts as not matching
            // rather than raising an error.
            return certificate.getHolder().match(new X509CertificateHolder(holder.getEncoded()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param issuer The certificate of the presumed issuer.
     * @return True, if the signature of this certificate verifies with the issuer's public key.
     */
    public boolean isSignedBy(X509CertificateData issuer) {
        try {
            // Any failure, such as an unsupported algorithm or an unusable issuer key, is logged
            // and reported as not signed.
            return certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TimestampVerifier.PROVIDER).build(new X509CertificateHolder(issuer.getEncoded())));
        } catch (Exception e) {
            Logger.debug("Attribute certificate signature check: " + e);
            return false;
        }
    }
}
