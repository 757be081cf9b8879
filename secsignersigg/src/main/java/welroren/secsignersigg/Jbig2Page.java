package welroren.secsignersigg;

import java.awt.image.BufferedImage;

/**
 * A decoded JBIG2 page: a bilevel image whose set pixels are black.
 */
public class Jbig2Page {

    private final BufferedImage image;

    Jbig2Page(BufferedImage image) {
        this.image = image;
    }

    /**
     * Returns an image in which the page's set pixels have the RGB colour of the first three
     * bytes and the others are transparent (for a stencil mask).
     */
    public BufferedImage toColoredImage(byte[] color) {
        // color needs at least three bytes. For example, {0xFF, 0, 0} gives the opaque red
        // 0xFFFF0000.
        int argb = 0xFF000000 | (color[0] & 0xFF) << 16 | (color[1] & 0xFF) << 8 | (color[2] & 0xFF);
        BufferedImage colored = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A pixel counts as set when its blue channel is below 128; black reads as 0
                // there. Unset pixels keep the new image's 0, which is transparent.
                if ((image.getRGB(x, y) & 0xFF) < 128) {
                    colored.setRGB(x, y, argb);
                }
            }
        }
        return colored;
    }

    /**
     * Returns the page as a bilevel image, black where its pixels are set.
     */
    public BufferedImage toImage() {
        return image;
    }
}
