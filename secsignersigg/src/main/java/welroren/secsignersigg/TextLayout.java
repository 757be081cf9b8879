package welroren.secsignersigg;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Fits text into a width. Text is measured in the AWT sans serif font, which stands in for
 * Helvetica.
 */
public final class TextLayout {

    private TextLayout() {
    }

    /**
     * @param text       the text of one line
     * @param width      the width to fill, in points
     * @param shrinkOnly only make the size smaller: text that fits keeps the given size
     * @param fontSize   the size to start from
     * @return The font size at which the text fills the width (at most {@code fontSize} when
     *         shrinking only), rounded down to a tenth.
     */
    public static float fitFontSize(String text, int width, boolean shrinkOnly, float fontSize) {
        // Measured at size 1000 and divided back to limit rounding, giving the width per point of
        // font size.
        double textWidth = new Font(Font.SANS_SERIF, Font.PLAIN, 1000)
                .getStringBounds(text, new FontRenderContext(null, true, true)).getWidth() / 1000;
        // Text with no width, such as an empty string, keeps fontSize.
        if (textWidth <= 0) {
            return fontSize;
        }
        // Rounded down so the text never overflows: width 100 and 6.25 per point give 16.0.
        double fit = Math.floor(width / textWidth * 10) / 10;
        return (float) (shrinkOnly ? Math.min(fontSize, fit) : fit);
    }
}
