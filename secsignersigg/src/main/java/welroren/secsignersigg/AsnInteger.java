/*
 * Holds an INTEGER, or an ENUMERATED through the tag constructor, as two's complement content
 * octets, either from BigInteger.toByteArray or read raw. getValue and format rebuild the
 * BigInteger each time they are called. Empty content is rejected when read.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An ASN.1 INTEGER.
 */
public class AsnInteger extends AsnElement {

    public AsnInteger(BigInteger value) {
        this(2, value);
    }

    AsnInteger(int tag, BigInteger value) {
        super(0, tag, value.toByteArray());
    }

    /** Reads two's complement content octets. */
    AsnInteger(byte[] b) throws ParseException {
        if (b.length == 0) throw new ParseException("Empty INTEGER", 0);
        content = b;
    }

    public BigInteger getValue() {
        return new BigInteger(content);
    }

    @Override
    public String format(String prefix, boolean CR) {
        return (CR ? prefix : "") + getValue();
    }
}
