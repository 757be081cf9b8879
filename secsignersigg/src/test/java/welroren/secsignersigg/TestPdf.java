package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds small PDF files for tests. Objects are numbered 1, 2, ... in the order they are added;
 * object 1 is the catalog. {@link #toBytes()} writes an xref table, {@link #toBytesWithObjectStream()}
 * puts the objects that are no streams into an object stream indexed by an xref stream.
 */
final class TestPdf {

    private final List<String> bodies = new ArrayList<>();
    private final List<Boolean> streams = new ArrayList<>();

    /**
     * A document of one page: 1 catalog, 2 page tree, 3 the page with the entries given (e.g.
     * "/MediaBox [0 0 200 100] /Resources &lt;&lt;...&gt;&gt;"), 4 its content; add more from 5 on.
     */
    static TestPdf onePage(String pageEntries, String content) {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R " + pageEntries + " /Contents 4 0 R >>");
        pdf.stream("", content.getBytes(StandardCharsets.ISO_8859_1));
        return pdf;
    }

    /** Adds an object given in PDF syntax and returns its number. */
    int add(String body) {
        bodies.add(body);
        streams.add(false);
        return bodies.size();
    }

    /** Adds a stream: its dictionary entries (no /Length) and data; returns its number. */
    int stream(String entries, byte[] data) {
        // /Length is the byte count of data. ISO-8859-1 keeps one char per byte, and the newline
        // before endstream is not counted.
        add("<< " + entries + " /Length " + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1)
                + "\nendstream");
        // Streams may not sit in an object stream, so toBytesWithObjectStream writes them as plain
        // objects.
        streams.set(bodies.size() - 1, true);
        return bodies.size();
    }

    /** Replaces the body of object n. */
    void set(int n, String body) {
        // n is the 1-based object number.
        bodies.set(n - 1, body);
    }

    byte[] toBytes() {
        // The comment line with bytes above 127 marks the file as binary. Every char is one
        // ISO-8859-1 byte, so out.length() is always a byte offset.
        StringBuilder out = new StringBuilder("%PDF-1.7\n%\u00e2\u00e3\n");
        int[] offsets = new int[bodies.size()];
        for (int i = 0; i < bodies.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(bodies.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        // Each xref entry must be exactly 20 bytes, hence the 10-digit offset and CRLF. Object 0
        // heads the free list with generation 65535.
        out.append("xref\n0 ").append(bodies.size() + 1).append("\n0000000000 65535 f\r\n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n\r\n", offset));
        }
        out.append("trailer\n<< /Size ").append(bodies.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The file with an object stream holding every object that is no stream, and an xref stream
     * (Flate with PNG predictors, each row of another PNG filter type).
     */
    byte[] toBytesWithObjectStream() {
        int count = bodies.size();
        StringBuilder header = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (!streams.get(i)) {
                // Header pairs give each object's number and its offset relative to /First, which
                // is the header length.
                header.append(i + 1).append(' ').append(objects.length()).append(' ');
                objects.append(bodies.get(i)).append('\n');
            }
        }
        // Object count + 1 is the object stream and count + 2 the xref stream, so /Size is count +
        // 3.
        int objectStream = count + 1;
        StringBuilder out = new StringBuilder("%PDF-1.7\n");
        // Indexed by object number, unlike in toBytes; entries of compressed objects stay 0.
        int[] offsets = new int[count + 3];
        for (int i = 0; i < count; i++) {
            if (streams.get(i)) {
                offsets[i + 1] = out.length();
                out.append(i + 1).append(" 0 obj\n").append(bodies.get(i)).append("\nendobj\n");
            }
        }
        byte[] packed = deflate((header + objects.toString()).getBytes(StandardCharsets.ISO_8859_1));
        offsets[objectStream] = out.length();
        out.append(objectStream).append(" 0 obj\n<< /Type /ObjStm /N ").append(count - streams.stream().filter(s -> s).count())
                .append(" /First ").append(header.length()).append(" /Filter /FlateDecode /Length ").append(packed.length)
                .append(" >>\nstream\n").append(new String(packed, StandardCharsets.ISO_8859_1)).append("\nendstream\nendobj\n");
        // The xref stream's own row holds this offset, so it is taken before the xref is written.
        offsets[count + 2] = out.length();
        // Rows of W [1 4 2]: type, offset or object stream, generation or index.
        byte[] rows = new byte[7 * (count + 3)];
        // Compressed objects get indices in the order they went into the header, which is their
        // order inside the object stream.
        int index = 0;
        for (int n = 0; n < count + 3; n++) {
            boolean compressed = n >= 1 && n <= count && !streams.get(n - 1);
            long second = compressed ? objectStream : offsets[n];
            int third = compressed ? index++ : n == 0 ? 65535 : 0;
            rows[7 * n] = (byte) (n == 0 ? 0 : compressed ? 2 : 1);
            for (int k = 0; k < 4; k++) {
                // Big-endian: offset 300 gives 00 00 01 2C.
                rows[7 * n + 1 + k] = (byte) (second >> (24 - 8 * k));
            }
            rows[7 * n + 5] = (byte) (third >> 8);
            rows[7 * n + 6] = (byte) third;
        }
        // Predictor 12 with Columns 7 puts one filter byte before each 7-byte row. A reader must
        // honour each row's own type.
        byte[] xref = deflate(pngPredict(rows, 7));
        out.append(count + 2).append(" 0 obj\n<< /Type /XRef /Size ").append(count + 3).append(" /W [1 4 2] /Root 1 0 R")
                .append(" /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 7 >> /Length ").append(xref.length)
                .append(" >>\nstream\n").append(new String(xref, StandardCharsets.ISO_8859_1))
                .append("\nendstream\nendobj\nstartxref\n").append(offsets[count + 2]).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** PNG-filters rows of one-byte pixels, row r with filter type r % 5. */
    static byte[] pngPredict(byte[] data, int columns) {
        // data.length must be a multiple of columns, or the last row reads past the end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int r = 0; r * columns < data.length; r++) {
            out.write(r % 5);
            for (int i = 0; i < columns; i++) {
                int x = r * columns + i;
                // a is the byte to the left, b the byte above, c the byte above-left; each is 0
                // outside the data.
                int a = i > 0 ? data[x - 1] & 0xFF : 0;
                int b = r > 0 ? data[x - columns] & 0xFF : 0;
                int c = i > 0 && r > 0 ? data[x - columns - 1] & 0xFF : 0;
                int p = a + b - c;
                // Ties go to a, then b, then c, as in the PNG Paeth predictor.
                int paeth = Math.abs(p - a) <= Math.abs(p - b) && Math.abs(p - a) <= Math.abs(p - c) ? a
                        : Math.abs(p - b) <= Math.abs(p - c) ? b : c;
                // Types 0 to 4 are None, Sub, Up, Average and Paeth. write keeps the low 8 bits,
                // so the difference wraps modulo 256.
                out.write(data[x] - new int[]{0, a, b, (a + b) / 2, paeth}[r % 5]);
            }
        }
        return out.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format that FlateDecode expects. Closing it
        // finishes the stream before the bytes are read.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
