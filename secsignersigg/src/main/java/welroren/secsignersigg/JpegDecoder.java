package welroren.secsignersigg;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes JPEG (DCT) images with ImageIO; CMYK and YCCK JPEGs are read as rasters and converted
 * to RGB here.
 */
public class JpegDecoder {

    private BufferedImage image;
    /** True when the image's /Decode array inverts the samples: CMYK samples are then stored inverted. */
    boolean invertedCmyk;

    public JpegDecoder() {
    }

    /**
     * Returns the image the last read made.
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * Reads a JPEG image; throws an IIOException ("Unsupported Image Type" for CMYK, also when
     * ImageIO converts it itself) when ImageIO cannot make an image of it.
     */
    public BufferedImage read(InputStream in) throws IOException {
        // ImageIO.read returns null when no reader recognises the data.
        image = ImageIO.read(in);
        if (image == null) {
            throw new IIOException("No JPEG image found");
        }
        // Four components are rejected so the caller can use readRaster, which converts CMYK and
        // YCCK itself.
        if (image.getColorModel().getNumComponents() == 4) {
            throw new IIOException("Unsupported Image Type");
        }
        return image;
    }

    /**
     * Reads the JPEG's samples without colour conversion and makes an RGB image of them:
     * one band is grey; three bands are YCbCr when {@code colorSpace} is
     * {@link ColorSpace#CS_PYCC} or the Adobe marker says so, else RGB; four bands are CMYK, or YCCK when the Adobe marker
     * says so, ink amounts unless {@link #invertedCmyk}.
     */
    public void readRaster(byte[] data, int colorSpace) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IIOException("No JPEG reader");
        }
        ImageReader reader = readers.next();
        Raster raster;
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(iis);
            // Reading a raster skips ImageIO's colour conversion, so the samples stay as stored in
            // the JPEG.
            raster = reader.readRaster(0, null);
        } finally {
            // Disposed in finally, so a failed read still releases the reader.
            reader.dispose();
        }
        int width = raster.getWidth();
        int height = raster.getHeight();
        int bands = raster.getNumBands();
        // The Adobe transform decides between RGB and YCbCr for three bands and between CMYK and
        // YCCK for four.
        int transform = adobeTransform(data);
        // Samples are interleaved per pixel: pixel i starts at index i * bands.
        int[] s = raster.getPixels(0, 0, width, height, (int[]) null);
        byte[] rgb = new byte[width * height * 3];
        byte[] cmyk = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            int[] p = new int[bands];
            System.arraycopy(s, i * bands, p, 0, bands);
            // A three-band image with transform 2 is converted as YCbCr as well. For four bands,
            // only transform 2 converts.
            if (bands >= 3 && (transform == 2 || (bands == 3 && (transform == 1 || colorSpace == ColorSpace.CS_PYCC)))) {
                p = ycc(p);
            }
            for (int c = 0; c < 4 && bands == 4; c++) {
                // YCCK gives C, M and Y as 255 minus the R, G and B of its YCbCr part.
                cmyk[4 * i + c] = (byte) (transform == 2 && c < 3 ? 255 - p[c] : p[c]);
            }
            for (int c = 0; c < 3 && bands < 4; c++) {
                // A single band is repeated into R, G and B, which makes grey.
                rgb[3 * i + c] = (byte) p[bands == 1 ? 0 : c];
            }
        }
        if (bands == 4) {
            // cmykToRgb gets the opposite of invertedCmyk.
            rgb = ImageUtil.cmykToRgb(cmyk, !invertedCmyk);
        }
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Three bytes per pixel in RGB order, width * 3 bytes per row. setData copies them into
        // the int RGB image.
        image.setData(Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width * 3, 3,
                ColorComponents.RGB_OFFSETS, null));
    }

    /** Converts the first three samples from YCbCr to RGB; a fourth one stays. */
    private static int[] ycc(int[] p) {
        double y = p[0];
        double cb = p[1] - 128;
        double cr = p[2] - 128;
        int[] out = p.clone();
        // Example: Y 128 with Cb and Cr 128 gives grey 128, 128, 128.
        out[0] = clamp(y + 1.402 * cr);
        out[1] = clamp(y - 0.344136 * cb - 0.714136 * cr);
        out[2] = clamp(y + 1.772 * cb);
        return out;
    }

    private static int clamp(double v) {
        // Rounds and clips to 0..255. For example, 300.4 gives 255 and -3.6 gives 0.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * Returns the colour transform of the Adobe APP14 marker (0 none, 1 YCbCr, 2 YCCK), or -1 when
     * the data has none.
     */
    private static int adobeTransform(byte[] data) {
        // Starts at 2 to skip the SOI marker.
        int i = 2;
        while (i + 4 < data.length && (data[i] & 0xFF) == 0xFF) {
            int marker = data[i + 1] & 0xFF;
            // The segment length counts its own two bytes but not the marker, so the next marker
            // is at i + 2 + length.
            int length = (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
            if (marker == 0xEE && length >= 12 && i + 15 < data.length
                    && new String(data, i + 4, 5, java.nio.charset.StandardCharsets.US_ASCII).equals("Adobe")) {
                // Offset 15 is past the marker (2 bytes), length (2), "Adobe" (5), version (2) and
                // two flag words (2 + 2).
                return data[i + 15] & 0xFF;
            }
            // Entropy-coded data follows SOS, so no more markers are looked for after it.
            if (marker == 0xDA) {
                break;
            }
            i += 2 + length;
        }
        return -1;
    }
}
