package welroren.secsignersigg;

/**
 * Band offsets of interleaved image rasters and the JPEG start-of-image marker.
 */
public final class ColorComponents {

    /** One grey band. */
    public static final int[] GRAY_OFFSETS = {0};

    /** The JPEG start-of-image marker that DCT data must begin with. */
    public static final byte[] JPEG_HEADER = {(byte) 0xFF, (byte) 0xD8};

    /** Red, green, blue and alpha bands in this order. */
    public static final int[] RGBA_OFFSETS = {0, 1, 2, 3};

    /** Red, green and blue bands in this order. */
    public static final int[] RGB_OFFSETS = {0, 1, 2};

    /**
     * The class only holds constants, and the private constructor keeps it from being
     * instantiated.
     */
    private ColorComponents() {
    }
}
