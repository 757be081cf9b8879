/*
 * Gathers what a page renderer reports. addText opens a run for each text-showing call with its
 * font, addChar records a character element and appends its code to the latest run, and addShape
 * records a plain element. Both add methods draw levels from one shared counter, so levels give
 * the order of arrival.
 */
package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TextCollector {

    private int elementCount;
    private List<TextElement> elements = new ArrayList<>();
    private List<TextValue> spaces = new ArrayList<>();
    /**
     * Rendered runs.
     */
    private List<TextRun> runs = new ArrayList<>();


    /**
     * addText must be called first: with no run, runs.get(-1) throws IndexOutOfBoundsException.
     * Only the first character of the code's text is kept.
     */
    public void addChar(final Graphics2D graphics, final Shape bounds, final CharCode code) {
        final char ch = code.text.charAt(0);
        final CharElement element = new CharElement(computeBounds(graphics, bounds), elementCount++, ch);
        elements.add(element);
        int runIndex = runs.size();
        code.runIndex = runIndex;
        runs.get(runIndex - 1).addGlyph(code);
    }


    public void addShape(final Graphics2D graphics, final Shape bounds) {
        TextElement element = new TextElement(computeBounds(graphics, bounds), elementCount++);
        elements.add(element);
    }

    /**
     * Maps the shape's bounds with the translation and scale of the graphics transform;
     * a negative height is turned into a positive one.
     */
    private final Rectangle2D computeBounds(final Graphics2D graphics, final Shape bounds) {
        final Rectangle2D glyphBounds = bounds.getBounds2D();
        AffineTransform at = graphics.getTransform();
        // Dividing by one over the scale multiplies by it; e.g. x 2, scale 1.5 and translation 10
        // give 13. Shear and rotation terms are not applied.
        Rectangle2D bounds2D = new Rectangle2D.Double(
                at.getTranslateX() + glyphBounds.getX() / (1D / at.getScaleX()),
                at.getTranslateY() + glyphBounds.getY() / (1D / at.getScaleY()),
                glyphBounds.getWidth() / (1D / at.getScaleX()),
                glyphBounds.getHeight() / (1D / at.getScaleY()));

        // E.g. y 10 with height -4 becomes y 6 with height 4, covering the same span.
        if (bounds2D.getHeight() < 0.0) {
            bounds2D.setRect(bounds2D.getX(), bounds2D.getY() + bounds2D.getHeight(), bounds2D.getWidth(), -bounds2D.getHeight());
        }
        return bounds2D;
    }


    /**
     * elementCount is not reset, so levels keep rising across clears.
     */
    public void clear() {
        for (TextElement element : elements) {
            element.detachChildren();
        }
        elements.clear();
        spaces.clear();
        for (TextRun run : runs) {
            run.clear();
        }
        runs.clear();
    }


    public void addText(String tj, PdfFont font) {
        Objects.requireNonNull(tj, "Cannot add new rendered text. tj command parameter are null.");
        Objects.requireNonNull(font, "Cannot add new rendered text. PDFFont is null.");
        runs.add(new TextRun(tj, font));
    }
}
