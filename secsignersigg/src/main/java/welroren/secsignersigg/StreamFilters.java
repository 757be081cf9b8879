package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The stream filters of PDF: FlateDecode and LZWDecode (with PNG and TIFF predictors),
 * ASCIIHexDecode, ASCII85Decode, RunLengthDecode and CCITTFaxDecode, also under the abbreviations of
 * inline images. DCTDecode, JPXDecode and JBIG2Decode data is left to the image code.
 */
public final class StreamFilters {

    private StreamFilters() {
    }

    /**
     * Undoes one filter.
     *
     * @param data   the encoded data
     * @param filter the filter name, with or without slash
     * @param parms  the filter's decode parameters, or null
     * @return The decoded data; the data itself for image filters and unknown names
     * @throws IllegalArgumentException On data the filter cannot decode
     */
    public static byte[] decode(byte[] data, String filter, PdfDictionary parms) {
        // The leading slash is dropped so "/Fl" and "Fl" reach the same case; names of other
        // filters fall to default and come back unchanged.
        switch (filter.startsWith("/") ? filter.substring(1) : filter) {
            case "FlateDecode":
            case "Fl":
                // The predictor works on decompressed bytes, so it always runs after inflating.
                return predict(inflate(data), parms);
            case "LZWDecode":
            case "LZW":
                // EarlyChange defaults to 1 when the parameters or the key are absent.
                return predict(lzw(data, intParm(parms, "EarlyChange", 1)), parms);
            case "ASCIIHexDecode":
            case "AHx":
                String hex = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
                // Everything from the first '>' on is dropped as the end marker; text without '>'
                // is decoded whole.
                return HexUtil.fromHex(hex.indexOf('>') < 0 ? hex : hex.substring(0, hex.indexOf('>')));
            case "ASCII85Decode":
            case "A85":
                return ascii85(data);
            case "RunLengthDecode":
            case "RL":
                return runLength(data);
            case "CCITTFaxDecode":
            case "CCF":
                return ccittFax(data, parms);
            default:
                return data;
        }
    }

    private static int intParm(PdfDictionary parms, String key, int fallback) {
        // A null dictionary or a missing key gives the fallback.
        PdfNumber value = parms == null ? null : parms.getAs(key, PdfNumber.class);
        return value == null ? fallback : value.intValue();
    }

    /**
     * Inflates zlib data; data cut off early gives what was inflated up to the damage.
     */
    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while needing input or a dictionary means the data is cut off; without
                // this break the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // Only an error before any output throws; a later one keeps what was already inflated.
            if (out.size() == 0) {
                throw new IllegalArgumentException("Bad FlateDecode data: " + e.getMessage());
            }
        } finally {
            // Frees the inflater's native memory on every path.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Undoes the predictor of /Predictor: 2 is TIFF's horizontal differencing, 10 and up PNG's
     * filters, chosen per row by the row's first byte.
     */
    private static byte[] predict(byte[] data, PdfDictionary parms) {
        int predictor = intParm(parms, "Predictor", 1);
        int colors = intParm(parms, "Colors", 1);
        int bits = intParm(parms, "BitsPerComponent", 8);
        int columns = intParm(parms, "Columns", 1);
        // At least one byte, so pixels under a byte compare with the byte before: 3 colors of 8
        // bits give 3, 1 color of 1 bit gives 1.
        int pixelBytes = Math.max(1, (colors * bits + 7) / 8);
        // Bytes per row, rounded up: 3 colors, 8 bits and 100 columns give 300.
        int rowLength = (colors * bits * columns + 7) / 8;
        if (predictor == 2) {
            // Sums wrap within the component's bits: 8 bits give mask 255, so 200 + 100 stores 44.
            int mask = (1 << bits) - 1;
            // A trailing partial row is left as it is.
            for (int row = 0; row + rowLength <= data.length; row += rowLength) {
                // Starts at the second pixel, which has a left neighbour; going left to right in
                // place adds an already decoded value each time.
                for (int i = colors; i < colors * columns; i++) {
                    int value = (getBits(data, row, i, bits) + getBits(data, row, i - colors, bits)) & mask;
                    for (int b = 0; b < bits; b++) {
                        int bit = row * 8 + i * bits + b;
                        int shift = 7 - bit % 8;
                        // Writes the value back most significant bit first, touching only this
                        // component's bits.
                        data[bit / 8] = (byte) ((data[bit / 8] & ~(1 << shift)) | (((value >> (bits - 1 - b)) & 1) << shift));
                    }
                }
            }
            return data;
        }
        // Predictor 1 and every other value under 10 except 2 mean no prediction.
        if (predictor < 10) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        // Zeros stand for the row above the first row.
        byte[] previous = new byte[rowLength];
        // Each PNG row is one filter type byte followed by rowLength bytes.
        for (int pos = 0; pos < data.length; pos += rowLength + 1) {
            int type = data[pos];
            // A short last row is padded with zeros.
            byte[] row = Arrays.copyOfRange(data, pos + 1, pos + 1 + rowLength);
            for (int i = 0; i < rowLength; i++) {
                int a = i >= pixelBytes ? row[i - pixelBytes] & 0xFF : 0;
                int b = previous[i] & 0xFF;
                int c = i >= pixelBytes ? previous[i - pixelBytes] & 0xFF : 0;
                int p = a + b - c;
                int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                // Types 0 to 4 are None, Sub, Up, Average and Paeth; Paeth ties go to a, then b.
                int[] add = {0, a, b, (a + b) / 2, pa <= pb && pa <= pc ? a : pb <= pc ? b : c};
                // An unknown type leaves the row unchanged; byte addition wraps modulo 256.
                row[i] += type >= 0 && type < 5 ? add[type] : 0;
            }
            out.write(row, 0, row.length);
            // Filters refer to decoded bytes, so the decoded row becomes the row above.
            previous = row;
        }
        return out.toByteArray();
    }

    /**
     * @return The bits of component {@code index} in the row starting at byte {@code row}.
     */
    private static int getBits(byte[] data, int row, int index, int bits) {
        int value = 0;
        for (int b = 0; b < bits; b++) {
            int bit = row * 8 + index * bits + b;
            value = (value << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return value;
    }

    /**
     * LZW with codes of 9 to 12 bits, most significant bit first; 256 clears the table, 257 ends
     * the data. With early change the code grows one entry early.
     */
    private static byte[] lzw(byte[] data, int earlyChange) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        List<byte[]> table = new ArrayList<>();
        int bits = 9;
        int buffer = 0;
        int buffered = 0;
        byte[] previous = null;
        // Codes 0 to 255 are single bytes; 256 and 257 take slots so that new entries start at
        // 258.
        for (int i = 0; i < 258; i++) {
            table.add(new byte[]{(byte) i});
        }
        for (int pos = 0; ; ) {
            // The buffer holds fewer than bits + 8 bits, at most 19, so it fits an int.
            while (buffered < bits && pos < data.length) {
                buffer = (buffer << 8) | (data[pos++] & 0xFF);
                buffered += 8;
            }
            // Fewer bits than a code at the end are padding and are ignored.
            if (buffered < bits) {
                break;
            }
            int code = (buffer >> (buffered - bits)) & ((1 << bits) - 1);
            buffered -= bits;
            buffer &= (1 << buffered) - 1;
            if (code == 256) {
                // Clearing keeps the 258 fixed entries.
                table.subList(258, table.size()).clear();
                bits = 9;
                previous = null;
                continue;
            }
            if (code == 257) {
                break;
            }
            byte[] entry;
            if (code < table.size()) {
                entry = table.get(code);
            } else if (code == table.size() && previous != null) {
                entry = Arrays.copyOf(previous, previous.length + 1);
                entry[previous.length] = previous[0];
            } else {
                throw new IllegalArgumentException("Bad LZW code " + code);
            }
            out.write(entry, 0, entry.length);
            // The table stops at 4096 entries; later codes stay at 12 bits and add nothing.
            if (previous != null && table.size() < 4096) {
                byte[] added = Arrays.copyOf(previous, previous.length + 1);
                added[previous.length] = entry[0];
                table.add(added);
            }
            previous = entry;
            int next = table.size() + earlyChange;
            // With earlyChange 1, 511 entries already give 10 bits; with 0 the width grows at 512.
            bits = next >= 2048 ? 12 : next >= 1024 ? 11 : next >= 512 ? 10 : 9;
        }
        return out.toByteArray();
    }

    /**
     * ASCII base-85: five characters '!' to 'u' per four bytes, 'z' for four zero bytes, "~>" at
     * the end.
     */
    private static byte[] ascii85(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        long value = 0;
        int n = 0;
        // Skips a leading "<~"; the first '~' ends the data.
        for (int i = data.length > 1 && data[0] == '<' && data[1] == '~' ? 2 : 0; i < data.length && data[i] != '~'; i++) {
            int c = data[i] & 0xFF;
            if (CharUtil.isWhitespace(data[i])) {
                continue;
            }
            // 'z' stands for four zero bytes only at a group start; inside a group it fails the
            // range check below.
            if (c == 'z' && n == 0) {
                out.write(new byte[4], 0, 4);
                continue;
            }
            if (c < '!' || c > 'u') {
                throw new IllegalArgumentException("Bad ASCII85 character " + c);
            }
            // A long because five digits reach 85^5 - 1, past the int range.
            value = value * 85 + c - '!';
            if (++n == 5) {
                writeBytes(out, value, 4);
                value = 0;
                n = 0;
            }
        }
        // A final group of n characters is padded with 'u' and gives n - 1 bytes: 3 characters
        // give 2 bytes, a single one gives none.
        if (n > 1) {
            for (int i = n; i < 5; i++) {
                value = value * 85 + 84;
            }
            writeBytes(out, value, n - 1);
        }
        return out.toByteArray();
    }

    private static void writeBytes(ByteArrayOutputStream out, long value, int count) {
        for (int k = 0; k < count; k++) {
            // Top byte first; write keeps only the low 8 bits of each shift.
            out.write((int) (value >> (24 - 8 * k)));
        }
    }

    /**
     * Run length: a length byte 0-127 copies that many plus one bytes, 129-255 repeats the next
     * byte 257 minus length times, 128 ends the data.
     */
    private static byte[] runLength(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        for (int i = 0; i < data.length; ) {
            int length = data[i++] & 0xFF;
            if (length == 128) {
                break;
            }
            if (length < 128) {
                // A literal run is cut short at the end of the data.
                out.write(data, i, Math.min(length + 1, data.length - i));
                i += length + 1;
            } else if (i < data.length) {
                // Length 255 repeats the byte 2 times, 129 repeats it 128 times.
                for (int k = 0; k < 257 - length; k++) {
                    out.write(data[i]);
                }
                i++;
            }
        }
        return out.toByteArray();
    }

    /**
     * CCITT group 3 and 4 fax data, through TwelveMonkeys' CCITTFaxDecoderStream. The result has
     * one bit per pixel, 0 for black unless /BlackIs1 is true.
     */
    private static byte[] ccittFax(byte[] data, PdfDictionary parms) {
        int k = intParm(parms, "K", 0);
        int columns = intParm(parms, "Columns", 1728);
        int rows = intParm(parms, "Rows", intParm(parms, "Height", 0));
        PdfBoolean aligned = parms == null ? null : parms.getAs("EncodedByteAlign", PdfBoolean.class);
        PdfBoolean blackIs1 = parms == null ? null : parms.getAs("BlackIs1", PdfBoolean.class);
        boolean byteAligned = aligned != null && aligned.value;
        // TIFF compression 4 is group 4, 3 is group 3 (option 1: 2D coding), 2 is byte aligned 1D.
        int type = k < 0 ? 4 : k > 0 || !byteAligned ? 3 : 2;
        try {
            // Loaded by name, so the TwelveMonkeys classes are only needed at run time; when
            // absent the ReflectiveOperationException becomes an IllegalArgumentException.
            Constructor<?> decoder = Class.forName("com.twelvemonkeys.imageio.plugins.tiff.CCITTFaxDecoderStream")
                    .getConstructor(InputStream.class, int.class, int.class, long.class, boolean.class);
            decoder.setAccessible(true);
            byte[] result;
            try (InputStream in = (InputStream) decoder.newInstance(new ByteArrayInputStream(data), columns, type,
                    k > 0 ? 1L : 0L, byteAligned)) {
                // With a row count exactly that many rows are read, at most; 1728 columns give 216
                // bytes a row.
                result = rows > 0 ? in.readNBytes(rows * ((columns + 7) / 8)) : in.readAllBytes();
            }
            // The decoder gives 1 for black.
            if (blackIs1 == null || !blackIs1.value) {
                for (int i = 0; i < result.length; i++) {
                    result[i] = (byte) ~result[i];
                }
            }
            return result;
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalArgumentException("Bad CCITTFaxDecode data: " + e, e);
        }
    }
}
