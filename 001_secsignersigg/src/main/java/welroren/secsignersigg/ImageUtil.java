package welroren.secsignersigg;

import java.awt.RenderingHints;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.Raster;

public final class ImageUtil {

    public static byte[] cmykToRgb(byte[] bs, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static Raster convertIccRaster(int i, int i2, Raster raster, ICC_ColorSpace iCC_ColorSpace, RenderingHints renderingHints) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static byte[] expandIndexed(int i, int i2, int i3, int i4, byte[] bs, byte[] bs2, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static byte[] toByteArray(int[] is, int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
