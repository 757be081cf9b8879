package welroren.secsignersigg;

public class PdfBoolean extends PdfObject {

    public boolean value;

    public boolean booleanValue() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
