package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * A PDF string, literal "(...)" or hexadecimal "<...>", kept as its bytes.
 */
public class PdfString extends PdfIndirect {

    private final byte[] bytes;
    private final boolean hex;

    /**
     * A text string: ISO-8859-1 when every char fits, otherwise UTF-16BE with a byte order mark.
     */
    public PdfString(String text) {
        // The byte order mark added here is what getText looks for when choosing UTF-16BE on the
        // way back.
        this(StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)
                ? text.getBytes(StandardCharsets.ISO_8859_1)
                : ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16BE), false);
    }

    PdfString(byte[] bytes, boolean hex) {
        this.bytes = bytes;
        this.hex = hex;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * @return The bytes as text: UTF-16BE after a byte order mark, else
     *         ISO-8859-1.
     */
    public String getText() {
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Override
    void write(StringBuilder out) {
        if (hex) {
            out.append('<').append(HexUtil.toHex(bytes)).append('>');
            return;
        }
        out.append('(');
        for (byte b : bytes) {
            // The mask turns each byte into one char from U+0000 to U+00FF, so every byte is
            // written out as it is.
            char c = (char) (b & 0xFF);
            // An unescaped parenthesis or backslash would end the literal early or start an escape
            // sequence when read back.
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\r') {
                out.append("\\r");
            } else {
                out.append(c);
            }
        }
        out.append(')');
    }
}
