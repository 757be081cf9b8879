package welroren.secsignersigg;

public class AsnOctetString extends AsnElement {

    public AsnOctetString(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
