/*
 * Writes a real number in plain decimal notation.
 */
package welroren.secsignersigg;

import java.math.BigDecimal;

/**
 * A PDF real number, as "0.5" or "-12.25".
 */
public class PdfReal extends PdfNumber {

    public PdfReal(double value) {
        super(value);
    }

    @Override
    void write(StringBuilder out) {
        // 100.0 is written "100" and 1.0E-7 "0.0000001", never with an exponent.
        out.append(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
    }
}
