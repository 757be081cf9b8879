package welroren.secsignersigg;

import java.math.BigInteger;

public class AsnEnumerated extends AsnElement {

    public AsnEnumerated(BigInteger bigInteger) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public BigInteger getValue() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
