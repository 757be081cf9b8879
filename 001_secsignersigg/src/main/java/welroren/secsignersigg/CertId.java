package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;

public class CertId {

    public CertId(AlgorithmId algorithmId, byte[] bs, byte[] bs2, BigInteger bigInteger) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
