package welroren.secsignersigg;

/**
 * A character code read from a shown string, with its place in the string and its text.
 */
public class CharCode {

    /**
     * The code may span several bytes (see length).
     */
    public int code;

    /**
     * True when the code was read from a hexadecimal string.
     */
    public boolean hex;

    /**
     * The number of bytes the code took in the content stream.
     */
    public int length;

    public int offset;

    /**
     * The number of text runs when the glyph was collected.
     */
    public int runIndex;

    /**
     * The Unicode text of the code.
     */
    public String text;


    public CharCode(int code, int length) {
        this.code = code;
        this.length = length;
    }


    @Override
    public String toString() {
        // The recorded text is preferred. Otherwise the code is cast to a char, keeping only its
        // low 16 bits.
        return text != null ? text : String.valueOf((char) code);
    }
}
