/*
 * Binds the name SHA-224 to its object identifier for Digest, passing null as the third argument.
 */
package welroren.secsignersigg;

/**
 * SHA-224 (FIPS 180-4).
 */
public class Sha224Digest extends Digest {

    public Sha224Digest() {
        super("SHA-224", AsnObjectId.SHA224, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha224Digest();
    }
}
