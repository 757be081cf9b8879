/*
 * Base page element holding a bounding rectangle, a level that TextCollector fills with an arrival
 * order, and an unmodifiable view of child elements; kind is 1 here and subclasses overwrite it.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * Rectangular area of a rendered PDF page.
 */
public class TextElement {

    private Rectangle2D bounds;
    private int level;
    private List<TextElement> children;
    int kind = 1;


    protected TextElement() {
        this(null, -1);
    }

    public TextElement(final Rectangle2D bounds, final int level) {
        this(bounds, level, Collections.emptyList());
    }

    public TextElement(final Rectangle2D bounds, final int level,
                       final List<? extends TextElement> children) {
        setBounds(bounds);
        setLevel(level);
        // Collections.unmodifiableList throws NullPointerException on null, so children must be
        // non-null; the view still shows later changes made to the passed list.
        this.children = Collections.unmodifiableList(children);
    }


    protected void setBounds(final Rectangle2D bounds) {
        this.bounds = bounds;
    }

    protected void setLevel(final int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return String.valueOf(bounds);
    }

    /**
     * Detaches the children.
     */
    public void detachChildren() {
        children = null;
    }
}
