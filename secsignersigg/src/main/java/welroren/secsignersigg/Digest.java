package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * A hash algorithm over a java.security.MessageDigest; one subclass per algorithm.
 */
public abstract class Digest {

    private final String name;
    private final String oid;
    /**
     * Holds running hash state, so one Digest must not be shared between concurrent uses;
     * newInstance gives separate ones.
     */
    private final MessageDigest md;

    /**
     * @param name the JDK name of the algorithm, also its name in the suitability table
     * @param oid  the dotted OID of the hash algorithm
     * @param md   the digest, or null for the JDK's digest of that name
     */
    protected Digest(String name, String oid, MessageDigest md) {
        this.name = name;
        this.oid = oid;
        try {
            // A missing JDK algorithm becomes an unchecked exception, so subclasses can be
            // constructed without handling checked exceptions.
            this.md = md != null ? md : MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("The JDK lacks " + name, e);
        }
    }

    /** Returns a new, empty digest of the same algorithm. */
    public abstract Digest newInstance();

    public void update(byte[] b) {
        md.update(b);
    }

    /** Returns the hash of the bytes given so far and resets the digest. */
    public byte[] digest() {
        return md.digest();
    }

    public String getName() {
        return name;
    }

    /** Returns the OID of the hash algorithm. */
    public AsnObjectId getHashId() {
        return new AsnObjectId(oid);
    }

    /**
     * Checks that the hash algorithm was suitable for signatures up to endDate (now when null).
     *
     * @param excludedOids dotted OIDs of algorithms not to check, or null
     * @throws WeakAlgorithmException when it was no longer suitable
     */
    public void checkValidity(Date startDate, Date endDate, boolean checkCrls, int keySize, int blockBitSize,
            boolean timeVT, List excludedOids) throws WeakAlgorithmException {
        // Only the name, endDate and excludedOids are passed on, with -1 as the key size; the
        // other parameters do not affect the result here.
        WeakAlgorithmException.check(name, -1, endDate, excludedOids);
    }
}
