package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * An ASN.1 element: its tag and its content octets. An element read by AsnParser keeps the bytes
 * it was read from, so getEncoded() returns them unchanged; a built or changed element is encoded
 * in DER. Universal types without a class of their own (NULL, the character strings, ...) are
 * plain AsnElements with their tag and content.
 */
public class AsnElement {

    /** The content octets. */
    protected byte[] content;

    /** The tag number, and the class and constructed bits of the identifier octet. */
    int tagNumber;
    /**
     * Only the identifier bits 0xe0 are kept: class 0xc0 and constructed 0x20. Asn1Writer.write
     * ORs them with the tag number.
     */
    int tagFlags;

    /** The bytes the element was read from; null when it was built or changed. */
    byte[] encoding;

    public AsnElement() {
    }

    /** A plain element with the given identifier bits, tag number and content octets. */
    AsnElement(int tagFlags, int tagNumber, byte[] content) {
        this.tagFlags = tagFlags;
        this.tagNumber = tagNumber;
        this.content = content;
    }

    /** Takes over tag, content and encoding of e (for the classes that give a structure a meaning). */
    AsnElement(AsnElement e) {
        // The wrapper keeps e's read bytes, so getEncoded returns them unchanged rather than a
        // fresh DER encoding.
        this(e.tagFlags, e.tagNumber, e.getValueBytes());
        encoding = e.getEncoded();
    }

    /**
     * Appends a hex dump of b to buf: 16 bytes per line, each line after the first starting with
     * prefix, the first one too when CR is true.
     */
    public static void appendContent(byte[] b, StringBuffer buf, String prefix, boolean CR) {
        for (int i = 0; i < b.length; i++) {
            if (i % 16 == 0) {
                if (i > 0) buf.append('\n');
                if (i > 0 || CR) buf.append(prefix);
            } else {
                buf.append(' ');
            }
            // Two lowercase hex digits per byte; masking with 0xf handles negative bytes, so 0xAB
            // prints "ab".
            buf.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        }
    }

    /** Sets the content octets; the element is encoded anew from then on. */
    public void setContent(byte[] b) {
        content = b;
        // Without this, getEncoded would keep returning the old read bytes.
        encoding = null;
    }

    public long getContentLength() {
        return getValueBytes().length;
    }

    public long getEncodedLength() {
        // For a parsed element this is the length as read, which may be BER with indefinite length
        // rather than DER.
        return getEncoded().length;
    }

    /** Returns the length of the encoding with indefinite length (0x80 and two end-of-contents octets). */
    public long getIndefiniteLength() {
        try {
            // With length 0 the header is the identifier plus one length byte, the same count as
            // 0x80. Example: a SEQUENCE with 10 content bytes gives 1 + 1 + 10 + 2 = 14.
            return Asn1Writer.write(OutputStream.nullOutputStream(), tagFlags, tagNumber, 0) + getContentLength() + 2;
        } catch (IOException unexpected) {
            throw new UncheckedIOException(unexpected);
        }
    }

    /** Writes the element in DER: identifier, length and content octets. */
    public void encode(OutputStream os) throws IOException {
        byte[] value = getValueBytes();
        Asn1Writer.write(os, tagFlags, tagNumber, value.length);
        os.write(value);
    }

    /** Writes getEncoded() to os. */
    public void writeTo(OutputStream os) throws IOException {
        os.write(getEncoded());
    }

    /** Returns the bytes the element was read from, or its DER encoding when it was built. */
    public byte[] getEncoded() {
        // Returns the stored array itself, not a copy.
        if (encoding != null) return encoding;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            encode(bos);
        } catch (IOException unexpected) {
            throw new UncheckedIOException(unexpected);
        }
        return bos.toByteArray();
    }

    /** Returns the content octets. */
    public byte[] getValueBytes() {
        return content;
    }

    /** True for the universal character string types. */
    public boolean isString() {
        // Tag 12 is UTF8String, 18-22 NumericString to IA5String, 25-28 GraphicString to
        // UniversalString, and 30 BMPString.
        return tagFlags == 0 && (tagNumber == 12 || (tagNumber >= 18 && tagNumber <= 22)
                || (tagNumber >= 25 && tagNumber <= 28) || tagNumber == 30);
    }

    /** The text of a character string element (UTF-8, UCS-2, UCS-4 or 8-bit by its tag), else null. */
    String getString() {
        if (!isString()) return null;
        // All string tags other than 12, 28 and 30 are decoded one byte per character.
        Charset cs = tagNumber == 12 ? StandardCharsets.UTF_8 : tagNumber == 30 ? StandardCharsets.UTF_16BE
                : tagNumber == 28 ? Charset.forName("UTF-32BE") : StandardCharsets.ISO_8859_1;
        return new String(content, cs);
    }

    /** Strings print as their text, NULL as {@code <null>}, other elements as a hex dump. */
    public String format(String prefix, boolean CR) throws ParseException {
        StringBuffer buf = new StringBuffer(CR ? prefix : "");
        if (isString()) {
            buf.append(getString());
        } else if (tagFlags == 0 && tagNumber == 5) {
            buf.append("<null>");
        } else {
            // With CR false, the first line gets no prefix; the prefix was already added above
            // when CR is true.
            appendContent(content, buf, prefix, false);
        }
        return buf.toString();
    }
}
