package welroren.secsignersigg;

public abstract class PdfObject {

    public int getObjectNumber() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
