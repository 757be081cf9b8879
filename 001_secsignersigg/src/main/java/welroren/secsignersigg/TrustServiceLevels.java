package welroren.secsignersigg;

public final class TrustServiceLevels {

    public static boolean isNonceOptional(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static boolean isQualified(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
