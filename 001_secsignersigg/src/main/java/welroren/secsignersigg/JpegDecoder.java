package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.InputStream;

public class JpegDecoder {

    public JpegDecoder() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public BufferedImage getImage() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public BufferedImage read(InputStream inputStream) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void readRaster(byte[] bs, int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
