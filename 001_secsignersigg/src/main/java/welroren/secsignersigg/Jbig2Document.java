package welroren.secsignersigg;

public class Jbig2Document {

    public Object getPage(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void release() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
