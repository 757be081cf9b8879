/*
 * Binds the name SHA-384 to its object identifier for Digest, passing null as the third argument.
 */
package welroren.secsignersigg;

/**
 * SHA-384 (FIPS 180-4).
 */
public class Sha384Digest extends Digest {

    public Sha384Digest() {
        super("SHA-384", AsnObjectId.SHA384, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha384Digest();
    }
}
