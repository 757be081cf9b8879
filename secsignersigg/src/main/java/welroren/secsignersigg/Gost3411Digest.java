/*
 * Supplies GOST R 34.11-94 hashing through BouncyCastle's digest rather than a JDK lookup by name.
 */
package welroren.secsignersigg;

import org.bouncycastle.jcajce.provider.digest.GOST3411;

/**
 * GOST R 34.11-94 from BouncyCastle.
 */
public class Gost3411Digest extends Digest {

    public Gost3411Digest() {
        super("GOST3411", AsnObjectId.GOST3411, new GOST3411.Digest());
    }

    @Override
    public Digest newInstance() {
        return new Gost3411Digest();
    }
}
