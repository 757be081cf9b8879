package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN.1 identifier and DER length octets.
 */
public final class Asn1Writer {

    private Asn1Writer() {
    }

    /**
     * Writes the identifier (universal or context-specific class) and the DER length octets.
     *
     * @return the number of bytes written
     */
    public static int writeHeader(OutputStream os, int tag, boolean constructed, boolean contextSpecific, long length)
            throws IOException {
        return write(os, (constructed ? 0x20 : 0) | (contextSpecific ? 0x80 : 0), tag, length);
    }

    /** Writes the identifier with the given class and constructed bits, then the DER length octets. */
    static int write(OutputStream os, int tagFlags, int tag, long length) throws IOException {
        int n;
        // Tags 0-30 fit in the low five bits. From 31 on, 0x1f is followed by the tag in base 128,
        // so tag 31 gives 0x1f 0x1f.
        if (tag < 31) {
            os.write(tagFlags | tag);
            n = 1;
        } else {
            os.write(tagFlags | 0x1f);
            n = 1 + writeBase128(os, tag);
        }
        // Lengths below 128 take one byte; longer ones take 0x80 plus the byte count, then the
        // big-endian length bytes.
        if (length < 128) {
            os.write((int) length);
            return n + 1;
        }
        // The number of significant bytes, rounded up. For length 300 (0x12C), 55 leading zeros
        // give (71 - 55) / 8 = 2, so 0x82 0x01 0x2C is written.
        int bytes = (71 - Long.numberOfLeadingZeros(length)) / 8;
        os.write(0x80 | bytes);
        for (int k = bytes - 1; k >= 0; k--) os.write((int) (length >>> (8 * k)));
        return n + 1 + bytes;
    }

    /** Writes v in base 128, high groups first, all but the last byte with bit 8 set; returns the byte count. */
    static int writeBase128(OutputStream os, long v) throws IOException {
        // k + 1 is the number of 7-bit groups. For 200, k = 1 and the bytes are 0x81 0x48. For v =
        // 0, (63 - 64) / 7 truncates to 0, so one zero byte is written.
        int k = (63 - Long.numberOfLeadingZeros(v)) / 7;
        for (int i = k; i >= 0; i--) os.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
        return k + 1;
    }
}
