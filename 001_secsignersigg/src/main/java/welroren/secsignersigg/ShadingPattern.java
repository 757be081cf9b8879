package welroren.secsignersigg;

import java.awt.Paint;

public class ShadingPattern {

    public ShadingPattern(String s, PdfDictionary pdfDictionary, PdfDocument pdfDocument) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Paint getPaint() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
