package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

/**
 * The pages of JBIG2 data, read with jbig2-imageio's reader.
 */
public class Jbig2Document {

    private final JBIG2ImageReader reader;
    private final ImageInputStream input;

    Jbig2Document(byte[] data, byte[] globalData) throws IOException {
        reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
        if (globalData != null) {
            // The globals are processed completely here, so their stream is closed right away.
            try (ImageInputStream globals = ImageIO.createImageInputStream(new ByteArrayInputStream(globalData))) {
                reader.setGlobals(reader.processGlobals(globals));
            }
        }
        // The page input stays open because pages are read from it on demand. release closes it.
        input = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        reader.setInput(input);
    }

    /**
     * Decodes the page of the index (0 is the first).
     */
    public Jbig2Page getPage(int index) throws IOException {
        // Each call decodes the page again; this class keeps no decoded page.
        return new Jbig2Page(reader.read(index));
    }

    /**
     * Releases the reader and its input.
     */
    public void release() throws IOException {
        reader.dispose();
        input.close();
    }
}
