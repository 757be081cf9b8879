package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

/**
 * The element to represent b[] as an ASN.1 boolean
 */
public class AsnBoolean extends AsnElement implements Serializable{

    /**
     * DER encodes true as 0xFF and false as 0x00.
     */
    public static final byte[] TRUE_BYTES = {(byte) 0xFF};
    public static final byte[] FALSE_BYTES = {(byte) 0x00};

    /**
     *
     * @throws ParseException
     * @param b        has the init (the non-implicitly typed) raw content octets
     */
    public AsnBoolean (byte[] b) throws ParseException {
        super();
        setContent(b);
        // Content is set before the length check, so the exception reports the bytes given.
        if(b.length != 1)
            throw new ParseException("Incorrect encoding for ASNBoolean" + HexUtil.toHex(b), 0);
    }


    public AsnBoolean (boolean init) {
        super();

        content = init ? TRUE_BYTES : FALSE_BYTES;
        setContent(content);
    }


    @Override
    public long getContentLength() {
        return content.length;
    }


    /**
     * Returns the length of the element's DER encoding.
     *
     * @return length of the element encoded according to DER
     */
    @Override
    public long getEncodedLength() {
        // One tag byte, one length byte, one content byte.
        return 3L;
    }


    @Override
    public void encode(OutputStream os) throws IOException {

        Asn1Writer.writeHeader(os, 1, false, false, 1L);
        os.write(content);
    }


    public boolean getValue (){
        // Any nonzero byte reads as true.
        return content[0] != 0;
    }


    @Override
    public String format(String prefix, boolean CR) {
        String result = "";
        if(CR) result += prefix;
        return result + (this.getValue() ? "<true>" : "<false>");
    }
}
