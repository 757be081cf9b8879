/*
 * Binds the name SHA-256 to its object identifier for Digest; each newInstance call gives a
 * separate object.
 */
package welroren.secsignersigg;

/**
 * SHA-256 (FIPS 180-4).
 */
public class Sha256Digest extends Digest {

    public Sha256Digest() {
        super("SHA-256", AsnObjectId.SHA256, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha256Digest();
    }
}
