/*
 * Supplies MD5 to the Digest base class by its name and ASN.1 object identifier.
 */
package welroren.secsignersigg;

/**
 * MD5 (RFC 1321).
 */
public class Md5Digest extends Digest {

    public Md5Digest() {
        super("MD5", AsnObjectId.MD5, null);
    }

    @Override
    public Digest newInstance() {
        return new Md5Digest();
    }
}
