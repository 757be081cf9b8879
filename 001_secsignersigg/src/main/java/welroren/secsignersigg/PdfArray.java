package welroren.secsignersigg;

public class PdfArray extends PdfObject {

    public PdfArray(float[] fs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfArray(int[] is) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfObject get(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfObject getLast() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int size() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float[] toFloatArray() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int[] toIntArray() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
