package welroren.secsignersigg;

import java.text.ParseException;

public class PdfDocument {

    public PdfDocument(byte[] bs) throws ParseException, PdfException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfDictionary getCatalog() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getPageCount() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Object getParserContext() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfDictionary getResources() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfPage getPage(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void release(boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfIndirect resolve(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
