package welroren.secsignersigg;

public class PdfNumber extends PdfObject {

    public PdfNumber(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static int parseInt(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int intValue() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
