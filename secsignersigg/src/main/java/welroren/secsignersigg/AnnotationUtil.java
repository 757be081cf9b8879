/*
 * A holder of static helpers that cannot be instantiated; isBlank passes its string straight to
 * StringUtil.isNullOrEmpty.
 */
package welroren.secsignersigg;

/**
 * Helpers for annotation dictionaries.
 */
public final class AnnotationUtil {

    private AnnotationUtil() {
    }


    public static boolean isBlank(String s) {
        return StringUtil.isNullOrEmpty(s);
    }
}
