package welroren.secsignersigg;

public class PdfReal extends PdfObject {

    public double doubleValue() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
