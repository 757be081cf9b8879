/*
 * Binds the name SHA3-224 to its object identifier for Digest; newInstance returns a new object,
 * never this one.
 */
package welroren.secsignersigg;

/**
 * SHA3-224 (FIPS 202).
 */
public class Sha3_224Digest extends Digest {

    public Sha3_224Digest() {
        super("SHA3-224", AsnObjectId.SHA3_224, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha3_224Digest();
    }
}
