package welroren.secsignersigg;

/**
 * Helpers for Boolean values.
 */
public final class BooleanUtil {

    private BooleanUtil() {
    }


    /**
     * @return True only for Boolean.TRUE; null is false.
     */
    public static boolean isTrue(Boolean value) {
        // This avoids the NullPointerException that unboxing a null Boolean would throw.
        return value != null && value.booleanValue();
    }
}
