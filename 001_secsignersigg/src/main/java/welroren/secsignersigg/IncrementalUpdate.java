package welroren.secsignersigg;

import java.text.ParseException;
import java.util.List;

public class IncrementalUpdate {

    public IncrementalUpdate(PdfDocument document) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] toByteArray() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public <T> T resolveAs(PdfDictionary pdfDictionary, String s, Class<T> type) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfIndirectObject addCopy(PdfObject pdfObject, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfDictionary getAcroForm() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfDocument getDocument() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public List<FormField> getFormFields() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfFont loadFont(PdfDictionary pdfDictionary) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfObject resolve(PdfDictionary pdfDictionary, String s) throws ParseException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfIndirectObject store(PdfIndirect pdfIndirect) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
