package welroren.secsignersigg;

public class AsnTaggedObject extends AsnElement {

    public AsnTaggedObject(AsnElement asnElement, int i, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnElement getImplicit(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnElement getObject() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getTagNumber() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
