package welroren.secsignersigg;

public final class TextLayout {

    public static float fitFontSize(String s, int i, boolean flag, float f) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
