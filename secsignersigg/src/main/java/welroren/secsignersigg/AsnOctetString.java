package welroren.secsignersigg;

/**
 * An ASN.1 OCTET STRING; format prints it as a hex dump.
 */
public class AsnOctetString extends AsnElement {

    public AsnOctetString(byte[] value) {
        // The array is kept as given, not copied.
        super(0, 4, value);
    }
}
