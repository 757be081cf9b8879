package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * ASNBMPString ::= [UNIVERSAL 30] .... // raw content octets
 * Unicode UCS-2 encoded text
 */
public class BmpString extends AsnElement implements Serializable {

    /**
     *
     * @param b        has the init (the non-implicitly typed) raw content octets
     */
    public BmpString(byte[] b) {
        super();
        setContent(b);
    }

    /**
     * Writes each char as two big-endian bytes: "A" becomes 0x00 0x41. Chars are UTF-16 units, so
     * a surrogate pair becomes four bytes.
     */
    public BmpString(String text) {
        super();
        // make internal byte representation in raw content octet encoding
        char[] chars = text.toCharArray();
        int len = chars.length;

        content = new byte[ 2 * len ];
        for(int i=0; i<len; i++) {
            content[2*i] = (byte) ((chars[i] >> 8) & 0xff);
            content[2*i+1] = (byte) (chars[i] & 0xff);
        }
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
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long br = getContentLength();
            // The header length is measured by writing to a scratch stream with tag 4; the header
            // length depends on the content length, and encode writes the same length under tag
            // 30.
            br += Asn1Writer.writeHeader(baos, 4, false, false, br);
            return br;
        } catch (IOException unexpected) {
            throw new Error("IOException baosA: " +
                    unexpected.getMessage());
        }
    }


    @Override
    public void encode(OutputStream os) throws IOException {

        long toWrite = getContentLength();
        Asn1Writer.writeHeader(os, 30, false, false, toWrite);
        os.write(content);
    }


    @Override
    public boolean isString() {
        return true;
    }


    @Override
    public String format(String prefix, boolean CR) {
        StringBuilder result = new StringBuilder();
        if (CR) result.append(prefix);
        long stringLength = getContentLength();

        char[] chars = new char[ (int) (stringLength / 2) ];
        for (int i=0; i<stringLength/2; i++) {
            chars[i] = (char) (((content[2*i]&0xff) << 8) | (content[2*i+1]&0xff));
        }

        result.append(new String(chars));
        return result.toString();
    }
}
