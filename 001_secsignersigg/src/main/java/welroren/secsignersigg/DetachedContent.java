package welroren.secsignersigg;

public class DetachedContent {

    public byte[] getContent() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getDigest() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setDigest(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
