package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

public class EcdsaVerifier extends SignatureVerifier {

    public EcdsaVerifier(ECParameterSpec eCParameterSpec) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean verify(AsnSequence asnSequence, byte[] bs, ECPoint eCPoint) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean verify(BigInteger bigInteger, BigInteger bigInteger2, byte[] bs, ECPoint eCPoint) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
