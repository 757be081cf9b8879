package welroren.secsignersigg;

import java.util.Iterator;
import java.util.Map;

public class PdfPage {

    public Iterator<PdfDictionary> annotations() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Iterator<Map.Entry<String,PdfDictionary>> fontEntries() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getBottomOffset() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getContent() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getDisplayHeight() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getDisplayWidth() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getHeight() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getOriginX() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getOriginY() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfDictionary getResources() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getRotation() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public float getWidth() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasAnnotations() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void parseFonts() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void releaseResources() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
