/*
 * Binds the name SHA3-256 to its object identifier for Digest, passing null as the third argument.
 */
package welroren.secsignersigg;

/**
 * SHA3-256 (FIPS 202).
 */
public class Sha3_256Digest extends Digest {

    public Sha3_256Digest() {
        super("SHA3-256", AsnObjectId.SHA3_256, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha3_256Digest();
    }
}
