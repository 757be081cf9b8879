/*
 * Maps a hash algorithm OID to a Digest: create scans a fixed table of prototypes and returns a
 * new instance of the first match, or throws when none matches.
 */
package welroren.secsignersigg;

/**
 * Creates the Digest for a hash algorithm OID.
 */
public final class DigestFactory {

    private static final Digest[] DIGESTS = {
        new Sha1Digest(), new Sha224Digest(), new Sha256Digest(), new Sha384Digest(), new Sha512Digest(),
        new Sha3_224Digest(), new Sha3_256Digest(), new Sha3_384Digest(), new Sha3_512Digest(),
        new Md2Digest(), new Md5Digest(), new Sm3Digest(), new Gost3411Digest(),
    };

    private DigestFactory() {
    }

    /**
     * @throws UnsupportedAlgorithmException when no Digest has this OID
     */
    public static Digest create(AsnObjectId hashAlgorithm) throws UnsupportedAlgorithmException {
        for (Digest d : DIGESTS) {
            // A new instance is returned because the prototypes are shared static objects, and
            // their MessageDigest state would otherwise mix between callers.
            if (d.getHashId().equals(hashAlgorithm)) return d.newInstance();
        }
        throw new UnsupportedAlgorithmException("Unsupported hash algorithm: " + hashAlgorithm, String.valueOf(hashAlgorithm));
    }
}
