/*
 * Holds PDF text state for a content renderer: font, size, rise, horizontal scaling, character and
 * word spacing, leading, knockout, and the text and line matrices. Defaults are size 12 and
 * horizontal scale 1, with zero or false for the other numbers and flags; both matrices start from
 * Matrix.create(3). updateLineMatrix copies the current text matrix into the line matrix.
 */
package welroren.secsignersigg;

import java.util.Arrays;

public class TextState implements Cloneable{

    private PdfFont font;
    private float fontSize = 12;
    private float rise = 0;
    private float horizontalScale;
    private float charSpacing = 0;
    private float wordSpacing = 0;
    private float leading = 0;
    private boolean knockout = false;
    /**
     * True once a text positioning operator has set the matrices.
     */
    private boolean positioned = false;
    /**
     * Text line matrix; set from a copy of {@link #textMatrix}.
     */
    private Matrix lineMatrix;
    /**
     * Matrix used for rendering text.
     */
    private Matrix textMatrix;


    public TextState() {
        horizontalScale = 1;
        textMatrix = Matrix.create(3);
        lineMatrix = Matrix.create(3);
    }


    /**
     * Null is ignored, so a set font can be replaced but never cleared.
     */
    public void setFont(PdfFont font) {
        if (font != null) {
            this.font = font;
        }
    }

    /**
     * With no font set, each call returns a new PdfFont rather than a stored one.
     */
    public PdfFont getFont() {
        if (font == null) {
            return new PdfFont();
        }
        return font;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setRise(float rise) {
        this.rise = rise;
    }

    public float getRise() {
        return rise;
    }

    public void setHorizontalScaling(float scale) {
        this.horizontalScale = scale;
    }

    public float getHorizontalScaling() {
        return horizontalScale;
    }

    public void setLeading(float leading) {
        this.leading = leading;
    }

    public float getLeading() {
        return leading;
    }

    public void setKnockout(boolean knockout) {
        this.knockout = knockout;
    }

    public boolean isKnockout() {
        return knockout;
    }

    public void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
    }

    public float getCharSpacing() {
        return charSpacing;
    }

    public void setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    /**
     * Null is ignored, and the matrix is kept by reference, so later changes to the passed Matrix
     * show here.
     */
    public void setTextMatrix(Matrix matrix) {
        if (matrix != null) {
            this.textMatrix = matrix;
        }
    }

    public Matrix getTextMatrix() {
        return textMatrix;
    }

    public Matrix getLineMatrix() {
        return lineMatrix;
    }

    /**
     * Only the values array is replaced; the lineMatrix object itself stays the same, so
     * references taken from getLineMatrix remain current.
     */
    public void updateLineMatrix() {
        // Copies each row so later changes to textMatrix do not alter lineMatrix.
        lineMatrix.values = Arrays.stream(textMatrix.values).map(x -> x.clone()).toArray(double[][]::new);
    }

    public void setPositioned(boolean positioned) {
        this.positioned = positioned;
    }

    public boolean isPositioned() {
        return positioned;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the font and both Matrix objects
     * with the original, and a matrix change made through one shows in the other.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {
            return null;
        }
    }
}
