/*
 * Binds the name SHA3-384 to its object identifier for Digest; each newInstance call gives a
 * separate object.
 */
package welroren.secsignersigg;

/**
 * SHA3-384 (FIPS 202).
 */
public class Sha3_384Digest extends Digest {

    public Sha3_384Digest() {
        super("SHA3-384", AsnObjectId.SHA3_384, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha3_384Digest();
    }
}
