/*
 * Holds an RSA public key's modulus and exponent in final fields; RsaVerifier reads both through
 * the getters to build BouncyCastle key parameters.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and public exponent.
 */
public class RsaPublicKey {

    private final BigInteger modulus;
    private final BigInteger exponent;

    public RsaPublicKey(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }
}
