package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Reads the bytes of an array one at a time, as the source of a {@link PdfLexer}, and gives the
 * parser direct access to the bytes around the current position (stream data, searches).
 */
public class ByteArrayReader {

    private final byte[] data;
    /**
     * The position starts at 0, and setPosition keeps it between 0 and the data length.
     */
    private int position;

    public ByteArrayReader(byte[] data) {
        this.data = data;
    }

    /**
     * @return The offset of the next byte to read.
     */
    public long getPosition() {
        return position;
    }

    /**
     * Moves to the given offset; the next read returns the byte there.
     */
    public void setPosition(long position) {
        // Offsets out of range are clamped rather than rejected; clamping to the end makes the
        // next read return -1. The int cast cannot overflow after clamping.
        this.position = (int) Math.max(0, Math.min(position, data.length));
    }

    /**
     * @return The next byte (0 to 255), or -1 at the end of the data.
     */
    public int read() {
        // Masking turns bytes 0x80 to 0xFF into 128 to 255 instead of negative values, so -1 stays
        // free to mean the end.
        return position < data.length ? data[position++] & 0xFF : -1;
    }

    /**
     * @return The byte at the offset (0 to 255).
     */
    public int byteAt(int offset) {
        // There is no bounds check: an offset outside the data throws
        // ArrayIndexOutOfBoundsException.
        return data[offset] & 0xFF;
    }

    /**
     * @return The number of bytes in the data.
     */
    public int length() {
        return data.length;
    }

    /**
     * @return A copy of the bytes from {@code from} (inclusive) to {@code to} (exclusive).
     */
    public byte[] copy(int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /**
     * @return The offset of the first occurrence of the ASCII text at or after {@code from}, or
     *         -1 when there is none.
     */
    public int indexOf(String text, int from) {
        // A negative start is treated as 0, and the loop stops at the last offset where the text
        // still fits. An empty text matches at the start offset.
        for (int i = Math.max(from, 0); i <= data.length - text.length(); i++) {
            if (matches(text, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The offset of the last occurrence of the ASCII text, or -1 when there is none.
     */
    public int lastIndexOf(String text) {
        // The scan starts at the last offset where the text fits and moves toward the beginning.
        for (int i = data.length - text.length(); i >= 0; i--) {
            if (matches(text, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return True when the ASCII text stands at the offset.
     */
    public boolean matches(String text, int offset) {
        if (offset < 0 || offset + text.length() > data.length) {
            return false;
        }
        for (int k = 0; k < text.length(); k++) {
            // A byte is compared as a signed value with a char. Bytes 0x80 and above are negative
            // and never equal a char, so only ASCII text can match.
            if (data[offset + k] != text.charAt(k)) {
                return false;
            }
        }
        return true;
    }
}
