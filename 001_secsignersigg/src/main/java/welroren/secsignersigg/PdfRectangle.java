package welroren.secsignersigg;

public class PdfRectangle {

    public float height;

    public float width;

    public float x;

    public float y;

    public PdfRectangle(float f, float f2, float f3, float f4) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static PdfRectangle fromArray(PdfArray pdfArray) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float[] toArray() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
