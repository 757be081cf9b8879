/*
 * Names the PKCS#1 v1.5 padding scheme by its PaddingScheme label.
 */
package welroren.secsignersigg;

/**
 * EMSA-PKCS1-v1_5 padding (RFC 8017).
 */
public class Pkcs1Padding extends PaddingScheme {

    public Pkcs1Padding() {
        super("PKCS#1 v1.5");
    }
}
