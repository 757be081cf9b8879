package welroren.secsignersigg;

public class AsnSequence extends AsnElement {

    public AsnSequence(boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void add(AsnElement asnElement) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnElement get(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int size() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
