package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The key usage extension (2.5.29.15): a BIT STRING, bit 0 digitalSignature, bit 1 nonRepudiation.
 */
public class KeyUsageExtension extends Extension {

    private final BitString bits;

    KeyUsageExtension(AsnSequence seq) throws ParseException {
        super(seq);
        // The value must parse as a BIT STRING; any other type fails the cast.
        bits = (BitString) AsnParser.parse(getValue());
    }

    public boolean hasDigitalSignature() {
        return bits.getBit(0);
    }

    public boolean hasNonRepudiation() {
        return bits.getBit(1);
    }
}
