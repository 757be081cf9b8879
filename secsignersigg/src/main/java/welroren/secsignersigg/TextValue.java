package welroren.secsignersigg;

/**
 * Page element carrying a text value.
 */
public class TextValue extends TextElement {

    private String value;

    @Override
    public String toString() {
        // May be null, since nothing in this class sets the value.
        return value;
    }
}
