package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * ASNBitString ::= [UNIVERSAL 3] .... // raw content octets
 *
   where
      b[0]                 holds the number of unused bits encoded as an INTEGER between 0 and 7,
      b[1]...b[b.length-1] hold the bit string content.
 */
public class BitString extends AsnElement implements Serializable {

    /**
     *
     * @param content  b[] shall have the init of the type encoded, plus b[0]
     *                 the number of unused bits
     */
    public BitString(byte[] content) {
        super();
        setContent(content);
    }

    /**
     * Prepends the unused bit count to a copy of the data bytes.
     */
    public BitString (byte unusedbits, byte[] content) {
        super();
        this.content = new byte[content.length + 1];
        this.content[0] = unusedbits;
        System.arraycopy(content, 0, this.content, 1, content.length);
        setContent(this.content);
    }


    /**
     * Bits are numbered from the most significant bit of the first data byte: bit 9 is byte 1,
     * shift 6. Indices past the end read as false; the unused bits are not checked.
     */
    public boolean getBit(int i) {
        byte[] bytes = this.getBytes();
        int byteIndex = i / 8;

        if (byteIndex >= bytes.length)return false;
        int shift = 7 - (i % 8);

        return ((bytes[byteIndex] >> shift) & 0x1) == 1;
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
            // Header length measured as for an octet string; it depends only on the content
            // length, so it matches the tag 3 header encode writes.
            br += Asn1Writer.writeHeader(baos, 4, false, false, br);
            return br;
        } catch (IOException unexpected) {
            throw new Error("IOException baosB: " +
                    unexpected.getMessage());
        }
    }


    @Override
    public void encode(OutputStream os) throws IOException {
        long toWrite = getContentLength();
        Asn1Writer
                .writeHeader(os, 3, false, false, toWrite);
        os.write(content);
    }


    /**
     * Copies out the data bytes without the unused-bit count; assumes at least that one byte is
     * present.
     */
    public byte[] getBytes() {
        byte[] result = new byte[content.length - 1];
        System.arraycopy(content, 1, result, 0, result.length);
        return result;
    }


    public int getUnusedBits() {
        return content[0];
    }


    @Override
    public String format(String prefix, boolean CR) {
        StringBuffer result = new StringBuffer();
        appendContent(content, result, prefix, CR);
        return result.toString();
    }
}
