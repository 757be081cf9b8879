package welroren.secsignersigg;

public class PdfSignature extends PdfDictionary {

    public PdfSignature(PdfDocument pdfDocument) {
        super(pdfDocument);
    }

    public String getString(String s, String s2) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
