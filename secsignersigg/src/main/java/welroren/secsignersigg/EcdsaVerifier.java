package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

/**
 * Verifies ECDSA signatures over a hash with the JDK's NONEwithECDSA.
 */
public class EcdsaVerifier extends SignatureVerifier {

    private final ECParameterSpec curve;

    public EcdsaVerifier(ECParameterSpec curve) {
        this.curve = curve;
    }

    /** Verifies an ECDSA-Sig-Value SEQUENCE { r, s } over hash with the point key on this verifier's curve. */
    public boolean verify(AsnSequence signature, byte[] hash, ECPoint key) throws GeneralSecurityException {
        // NONEwithECDSA does not hash again, so hash must already be the digest of the signed
        // data.
        Signature ecdsa = Signature.getInstance("NONEwithECDSA");
        // The key's own curve is not used; the point is taken on this verifier's curve.
        ecdsa.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(key.getW(), curve)));
        ecdsa.update(hash);
        // The JDK expects the DER SEQUENCE { r, s } as the signature bytes.
        return ecdsa.verify(signature.getEncoded());
    }

    /** Verifies the signature (r, s) over hash. */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, ECPoint key) throws GeneralSecurityException {
        // r and s are wrapped in the SEQUENCE form the JDK verifier expects.
        AsnSequence signature = new AsnSequence(true);
        signature.add(new AsnInteger(r));
        signature.add(new AsnInteger(s));
        return verify(signature, hash, key);
    }
}
