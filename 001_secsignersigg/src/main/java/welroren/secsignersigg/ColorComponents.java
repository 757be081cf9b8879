package welroren.secsignersigg;

public final class ColorComponents {

    public static final int[] GRAY_OFFSETS = null;

    public static final byte[] JPEG_HEADER = null;

    public static final int[] RGBA_OFFSETS = null;

    public static final int[] RGB_OFFSETS = null;
}
