package welroren.secsignersigg;

import java.awt.Image;
import java.awt.image.BufferedImage;

public final class ImageInverter {

    public static Image invert(BufferedImage bufferedImage) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
