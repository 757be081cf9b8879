package welroren.secsignersigg;

public class PdfName extends PdfObject {

    public PdfName(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean nameEquals(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
