package welroren.secsignersigg;

import java.awt.Shape;
import java.awt.geom.Area;

public class PdfFont {

    public PdfFont() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfFont(PdfDocument pdfDocument, PdfDictionary pdfDictionary) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfFont(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String encode(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getBaseName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getCharProc(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getFontType() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Area getGlyphArea(int i, float f) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Shape getGlyphShape(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getMatrixValue(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getUnicode(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getWidth(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isBold() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isEmbedded() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isItalic() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isSymbolic() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setGlyphShape(int i, Shape shape) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
