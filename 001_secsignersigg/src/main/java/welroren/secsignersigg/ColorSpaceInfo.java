package welroren.secsignersigg;

import java.awt.color.ColorSpace;

public class ColorSpaceInfo {

    public static ColorSpaceInfo forName(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static String nameOf(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static ColorSpace toColorSpace(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static int typeOf(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getType() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
