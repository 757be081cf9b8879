/*
 * Binds the name SHA-512 to its object identifier for Digest; newInstance returns a new object,
 * never this one.
 */
package welroren.secsignersigg;

/**
 * SHA-512 (FIPS 180-4).
 */
public class Sha512Digest extends Digest {

    public Sha512Digest() {
        super("SHA-512", AsnObjectId.SHA512, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha512Digest();
    }
}
