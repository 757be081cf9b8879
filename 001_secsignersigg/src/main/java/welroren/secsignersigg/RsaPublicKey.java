package welroren.secsignersigg;

import java.math.BigInteger;

public class RsaPublicKey {

    public RsaPublicKey(BigInteger bigInteger, BigInteger bigInteger2) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
