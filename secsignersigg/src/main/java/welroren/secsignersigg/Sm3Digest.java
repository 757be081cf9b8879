/*
 * Binds the name SM3 to its object identifier and, unlike the SHA classes, hands Digest a
 * BouncyCastle SM3 digest instead of null.
 */
package welroren.secsignersigg;

import org.bouncycastle.jcajce.provider.digest.SM3;

/**
 * SM3 (GB/T 32905) from BouncyCastle.
 */
public class Sm3Digest extends Digest {

    public Sm3Digest() {
        super("SM3", AsnObjectId.SM3, new SM3.Digest());
    }

    @Override
    public Digest newInstance() {
        return new Sm3Digest();
    }
}
