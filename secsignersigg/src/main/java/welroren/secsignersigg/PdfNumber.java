package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * A PDF integer; {@link PdfReal} is a number with a fraction.
 */
public class PdfNumber extends PdfIndirect {

    final double value;

    public PdfNumber(int value) {
        this.value = value;
    }

    PdfNumber(double value) {
        this.value = value;
    }

    /**
     * @return The integer written in the ASCII bytes (a fraction is cut off).
     */
    public static int parseInt(byte[] bytes) {
        // "12.7" gives 12; white space around the digits is ignored.
        return (int) Double.parseDouble(new String(bytes, StandardCharsets.US_ASCII).trim());
    }

    /**
     * Truncates toward zero; values outside the int range clamp to its bounds.
     */
    public int intValue() {
        return (int) value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    void write(StringBuilder out) {
        // Written as a whole number, so any fraction is dropped.
        out.append((long) value);
    }
}
