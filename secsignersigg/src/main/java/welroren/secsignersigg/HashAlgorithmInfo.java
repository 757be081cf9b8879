package welroren.secsignersigg;

/**
 * The hash algorithm of a time stamp's message imprint.
 */
public class HashAlgorithmInfo {

    private final String oid;

    HashAlgorithmInfo(String oid) {
        this.oid = oid;
    }

    /** @return The object identifier of the hash algorithm. */
    public AsnObjectId getOid() {
        return new AsnObjectId(oid);
    }
}
