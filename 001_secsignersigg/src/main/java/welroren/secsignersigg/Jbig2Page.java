package welroren.secsignersigg;

import java.awt.image.BufferedImage;

public class Jbig2Page {

    public BufferedImage toColoredImage(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public BufferedImage toImage() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
