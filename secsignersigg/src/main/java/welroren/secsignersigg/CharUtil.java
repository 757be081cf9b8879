package welroren.secsignersigg;

/**
 * Character classes of the PDF syntax.
 */
public final class CharUtil {

    private CharUtil() {
    }


    /**
     * @return True for the PDF white-space characters NUL, TAB, LF, FF, CR and SPACE.
     */
    public static boolean isWhitespace(byte b) {
        // Bytes 0, 9, 10, 12, 13 and 32. Java bytes are signed, so bytes from 128 to 255 are
        // negative and never match here.
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }


    /**
     * @return True for the PDF delimiters ( ) &lt; &gt; [ ] { } / %.
     */
    public static boolean isDelimiter(byte b) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']'
                || b == '{' || b == '}' || b == '/' || b == '%';
    }


    /**
     * @return True for a regular character: neither white space nor a delimiter.
     */
    public static boolean isRegular(byte b) {
        // Bytes from 128 to 255 count as regular.
        return !isWhitespace(b) && !isDelimiter(b);
    }


    /**
     * @return True for the characters skipped between the codes of a string: white space.
     */
    public static boolean isSkippable(byte b) {
        return isWhitespace(b);
    }
}
