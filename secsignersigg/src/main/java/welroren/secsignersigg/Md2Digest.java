/*
 * Supplies MD2 to the Digest base class by its name and ASN.1 object identifier.
 */
package welroren.secsignersigg;

/**
 * MD2 (RFC 1319).
 */
public class Md2Digest extends Digest {

    public Md2Digest() {
        super("MD2", AsnObjectId.MD2, null);
    }

    @Override
    public Digest newInstance() {
        return new Md2Digest();
    }
}
