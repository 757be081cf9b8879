package welroren.secsignersigg;

import java.text.ParseException;

public abstract class FormField {

    public PdfDictionary fieldDictionary;

    public FormField(PdfDictionary pdfDictionary) throws ParseException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfObject getNormalAppearance() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasType(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
