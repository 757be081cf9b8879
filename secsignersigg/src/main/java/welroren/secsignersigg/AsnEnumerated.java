package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An ASN.1 ENUMERATED: an integer under tag 10.
 */
public class AsnEnumerated extends AsnInteger {

    public AsnEnumerated(BigInteger value) {
        // Content is the value's minimal two's complement bytes, as for INTEGER.
        super(10, value);
    }

    AsnEnumerated(byte[] b) throws ParseException {
        super(b);
    }
}
