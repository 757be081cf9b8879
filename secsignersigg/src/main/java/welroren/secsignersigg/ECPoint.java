package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * An EC public key: a point W on a curve.
 */
public class ECPoint {

    private final ECParameterSpec curve;
    /**
     * Fully qualified because this class has the same simple name.
     */
    private final java.security.spec.ECPoint w;

    public ECPoint(ECParameterSpec curve, BigInteger x, BigInteger y) {
        this.curve = curve;
        this.w = new java.security.spec.ECPoint(x, y);
    }

    public ECParameterSpec getCurve() {
        return curve;
    }

    public java.security.spec.ECPoint getW() {
        return w;
    }

    /** Returns the size of the curve's field in bits. */
    public int getFieldSize() {
        // For a 256-bit prime curve this is 256.
        return curve.getCurve().getField().getFieldSize();
    }
}
