package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Verifies ECDSA signatures over a hash with BouncyCastle's NONEwithECDSA, which knows the
 * Brainpool curves too.
 */
public class EcdsaVerifier extends SignatureVerifier {

    private static final Provider BC = new BouncyCastleProvider();

    private final ECParameterSpec curve;

    public EcdsaVerifier(ECParameterSpec curve) {
        this.curve = curve;
    }

    /** Verifies an ECDSA-Sig-Value SEQUENCE { r, s } over hash with the point key on this verifier's curve. */
    public boolean verify(AsnSequence signature, byte[] hash, ECPoint key) throws GeneralSecurityException {
        Signature ecdsa = Signature.getInstance("NONEwithECDSA", BC);
        ecdsa.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(key.getW(), curve)));
        ecdsa.update(hash);
        return ecdsa.verify(signature.getEncoded());
    }

    /** Verifies the signature (r, s) over hash. */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, ECPoint key) throws GeneralSecurityException {
        AsnSequence signature = new AsnSequence(true);
        signature.add(new AsnInteger(r));
        signature.add(new AsnInteger(s));
        return verify(signature, hash, key);
    }
}
