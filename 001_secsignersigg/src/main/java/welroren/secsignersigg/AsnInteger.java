package welroren.secsignersigg;

import java.math.BigInteger;

public class AsnInteger extends AsnElement {

    public BigInteger getValue() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
