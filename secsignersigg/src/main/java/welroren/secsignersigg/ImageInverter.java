package welroren.secsignersigg;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.IndexColorModel;
import java.awt.image.LookupOp;

/**
 * Inverts the colours of images.
 */
public final class ImageInverter {

    private ImageInverter() {
    }

    /**
     * Returns the image with inverted colours; alpha stays. An indexed image (such as a 1-bit
     * image) keeps its samples and gets the inverted palette.
     */
    public static Image invert(BufferedImage image) {
        if (image.getColorModel() instanceof IndexColorModel) {
            IndexColorModel cm = (IndexColorModel) image.getColorModel();
            int size = cm.getMapSize();
            byte[] r = new byte[size];
            byte[] g = new byte[size];
            byte[] b = new byte[size];
            byte[] a = new byte[size];
            cm.getReds(r);
            cm.getGreens(g);
            cm.getBlues(b);
            cm.getAlphas(a);
            for (int i = 0; i < size; i++) {
                r[i] = (byte) ~r[i];
                g[i] = (byte) ~g[i];
                b[i] = (byte) ~b[i];
            }
            IndexColorModel inverted = new IndexColorModel(cm.getPixelSize(), size, r, g, b, a);
            return new BufferedImage(inverted, image.getRaster(), false, null);
        }
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (byte) (255 - i);
        }
        return new LookupOp(new ByteLookupTable(0, table), null).filter(image, null);
    }
}
