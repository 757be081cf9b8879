package welroren.secsignersigg;

public final class LabelResources {

    public static String getLabel(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static String getString(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
