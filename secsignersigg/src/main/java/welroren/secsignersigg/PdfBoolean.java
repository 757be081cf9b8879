/*
 * Holds a PDF boolean and writes it as the keyword true or false.
 */
package welroren.secsignersigg;

/**
 * A PDF boolean, true or false.
 */
public class PdfBoolean extends PdfIndirect {

    public boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    void write(StringBuilder out) {
        // StringBuilder.append(boolean) gives the lowercase text that PDF needs.
        out.append(value);
    }
}
