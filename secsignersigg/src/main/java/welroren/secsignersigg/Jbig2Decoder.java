package welroren.secsignersigg;

import java.io.IOException;

/**
 * Decodes JBIG2 image data (an embedded stream as in PDF, with optional global segments) with
 * jbig2-imageio.
 */
public class Jbig2Decoder {

    private byte[] globalData;
    private Jbig2Document document;

    public Jbig2Decoder() {
    }

    /**
     * Opens the JBIG2 data as a document; its pages decode on demand.
     */
    public void decode(byte[] data) throws IOException {
        // Global data must be set before this call, because it is read when the document is
        // created.
        document = new Jbig2Document(data, globalData);
    }

    public Jbig2Document getDocument() {
        return document;
    }

    /**
     * Sets the global segments (a PDF's JBIG2Globals stream) that the pages refer to.
     */
    public void setGlobalData(byte[] globalData) {
        // Kept until the next decode. Setting null decodes without global segments.
        this.globalData = globalData;
    }
}
