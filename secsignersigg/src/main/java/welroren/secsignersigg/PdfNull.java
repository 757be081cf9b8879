package welroren.secsignersigg;

/**
 * The PDF null object.
 */
public class PdfNull extends PdfIndirect {

    /**
     * Written as the keyword; a dictionary parse drops entries with this value.
     */
    @Override
    void write(StringBuilder out) {
        out.append("null");
    }
}
