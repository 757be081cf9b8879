package welroren.secsignersigg;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Conversions of image sample data into RGB.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Converts CMYK samples (four bytes a pixel) into RGB (three bytes a pixel). With
     * {@code subtractive} the samples are ink amounts (0 = no ink), as in a PDF DeviceCMYK image;
     * without, they are stored inverted (255 = no ink), as inverted CMYK JPEGs store them.
     */
    public static byte[] cmykToRgb(byte[] cmyk, boolean subtractive) {
        int pixels = cmyk.length / 4;
        byte[] rgb = new byte[pixels * 3];
        for (int i = 0; i < pixels; i++) {
            int k = cmyk[4 * i + 3] & 0xFF;
            k = subtractive ? 255 - k : k;
            for (int c = 0; c < 3; c++) {
                int v = cmyk[4 * i + c] & 0xFF;
                v = subtractive ? 255 - v : v;
                rgb[3 * i + c] = (byte) (v * k / 255);
            }
        }
        return rgb;
    }

    /**
     * Converts a four-band raster in an ICC colour space (CMYK) into a three-band sRGB raster;
     * if the profile cannot convert it, the samples are taken as plain CMYK.
     */
    public static Raster convertIccRaster(int width, int height, Raster raster, ICC_ColorSpace colorSpace, RenderingHints hints) {
        WritableRaster rgb = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 3, null);
        try {
            new ColorConvertOp(colorSpace, ColorSpace.getInstance(ColorSpace.CS_sRGB), hints).filter(raster, rgb);
            return rgb;
        } catch (RuntimeException e) {
            Logger.warn("ICC conversion failed, converting as CMYK: " + e.getMessage());
            byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
            byte[] converted = cmykToRgb(data, true);
            return Raster.createInterleavedRaster(new DataBufferByte(converted, converted.length), width, height,
                    width * 3, 3, ColorComponents.RGB_OFFSETS, null);
        }
    }

    /**
     * Expands samples of {@code bpc} bits (rows padded to whole bytes) into {@code channels} bytes
     * a pixel. Each sample indexes the palette, whose entries have {@code channels} bytes, or
     * {@code channels - 1} with {@code alpha}: the last channel is then an alpha, opaque for
     * index 0 and transparent otherwise (a stencil mask paints where its sample is 0). Without a
     * palette a sample is a grey level repeated in each channel.
     */
    public static byte[] expandIndexed(int width, int height, int bpc, int channels, byte[] palette, byte[] data, boolean alpha) {
        int entry = alpha ? channels - 1 : channels;
        int rowBytes = (width * bpc + 7) / 8;
        int max = (1 << Math.min(bpc, 8)) - 1;
        byte[] out = new byte[width * height * channels];
        int o = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index;
                if (bpc >= 8) {
                    int pos = y * rowBytes + x * (bpc / 8);
                    index = pos < data.length ? data[pos] & 0xFF : 0;
                } else {
                    long bit = (long) x * bpc;
                    int pos = y * rowBytes + (int) (bit >> 3);
                    int b = pos < data.length ? data[pos] & 0xFF : 0;
                    index = (b >> (8 - bpc - (int) (bit & 7))) & max;
                }
                for (int c = 0; c < entry; c++) {
                    int p = index * entry + c;
                    if (palette == null) {
                        out[o + c] = (byte) (index * 255 / max);
                    } else if (p < palette.length) {
                        out[o + c] = palette[p];
                    }
                }
                if (alpha) {
                    out[o + entry] = (byte) (index == 0 ? 255 : 0);
                }
                o += channels;
            }
        }
        return out;
    }

    /**
     * Returns one byte a pixel from packed int pixels: the mean of each pixel's lowest
     * {@code bands} bytes (its grey level for packed RGB).
     */
    public static byte[] toByteArray(int[] pixels, int bands) {
        int n = Math.max(1, Math.min(bands, 4));
        byte[] out = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int sum = 0;
            for (int b = 0; b < n; b++) {
                sum += (pixels[i] >> (8 * b)) & 0xFF;
            }
            out[i] = (byte) (sum / n);
        }
        return out;
    }
}
