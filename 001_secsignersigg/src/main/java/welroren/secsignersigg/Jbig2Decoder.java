package welroren.secsignersigg;

public class Jbig2Decoder {

    public Jbig2Decoder() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void decode(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Jbig2Document getDocument() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setGlobalData(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
