package welroren.secsignersigg;

public class ByteArrayReader {

    public ByteArrayReader(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getPosition() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int read() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
