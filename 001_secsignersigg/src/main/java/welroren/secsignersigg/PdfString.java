package welroren.secsignersigg;

public class PdfString extends PdfObject {

    public PdfString(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getBytes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getText() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
