package welroren.secsignersigg;

public class PdfReference extends PdfObject {

    public PdfReference(PdfIndirectObject pdfIndirectObject) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
