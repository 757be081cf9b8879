/*
 * Page element for one rendered character: it keeps the character, sets kind to 2 instead of the
 * base 1, and toString returns only that character.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

/**
 * Page element for a single character.
 */
public class CharElement extends TextElement {

    private final char ch;

    public CharElement(final Rectangle2D bounds, final int level, final char ch) {
        super(bounds, level);
        this.ch = ch;
        kind = 2;
    }

    @Override
    public String toString() {
        return String.valueOf(ch);
    }
}
