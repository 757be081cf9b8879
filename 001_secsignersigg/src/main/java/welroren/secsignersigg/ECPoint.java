package welroren.secsignersigg;

import java.security.spec.ECParameterSpec;

public class ECPoint {

    public ECParameterSpec getCurve() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getFieldSize() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
