/*
 * Names the RSASSA-PSS padding scheme by its PaddingScheme label.
 */
package welroren.secsignersigg;

/**
 * EMSA-PSS padding (RFC 8017).
 */
public class PssPadding extends PaddingScheme {

    public PssPadding() {
        super("RSASSA-PSS");
    }
}
