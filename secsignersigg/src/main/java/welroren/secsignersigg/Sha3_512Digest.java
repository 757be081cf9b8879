/*
 * Binds the name SHA3-512 to its object identifier for Digest, passing null as the third argument.
 */
package welroren.secsignersigg;

/**
 * SHA3-512 (FIPS 202).
 */
public class Sha3_512Digest extends Digest {

    public Sha3_512Digest() {
        super("SHA3-512", AsnObjectId.SHA3_512, null);
    }

    @Override
    public Digest newInstance() {
        return new Sha3_512Digest();
    }
}
