/*
 * Binds the name SHA-1 to its object identifier for Digest; newInstance builds a new object per
 * call.
 */
package welroren.secsignersigg;

/**
 * SHA-1 (FIPS 180-4).
 */
public class Sha1Digest extends Digest {

    public Sha1Digest() {
        super("SHA-1", AsnObjectId.SHA1, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha1Digest();
    }
}
