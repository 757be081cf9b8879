/*
 * Checks that PdfDocument and its helpers read PDF files built in memory by TestPdf:
 * cross-reference tables and streams, object streams, self-repair of broken offsets and lengths,
 * object syntax, stream filters and content-stream parsing. sample builds one page whose Rotate
 * and MediaBox sit on the page tree, and checkSample asserts the same facts whatever encoding the
 * file used, so each variant reuses it. lzw is a local encoder that feeds the LZW decoder data
 * that fills its table.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiConsumer;
import org.junit.jupiter.api.Test;

class PdfDocumentTest {

    /**
     * Latin-1 maps each char to one byte and back, so a file edited as a String keeps every byte
     * and offset.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Object 2 is replaced so that MediaBox 300x200 and Rotate 90 live on the Pages node and must
     * be inherited by the page; the added font gets object 5, which F1 names.
     */
    private static TestPdf sample() {
        TestPdf pdf = TestPdf.onePage("/Resources << /Font << /F1 5 0 R >> >>", "BT /F1 12 Tf (Hi) Tj ET");
        pdf.set(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] /Rotate 90 >>");
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        return pdf;
    }

    /**
     * Pages count from 0, so index 1 is past the single page and gives null. The MediaBox is 300
     * wide and 200 high, and with Rotate 90 the 300 becomes the display height.
     */
    private static void checkSample(PdfDocument doc) {
        assertEquals(1, doc.getPageCount());
        assertNull(doc.getPage(1));
        PdfPage page = doc.getPage(0);
        assertEquals(90, page.getRotation(), "Rotate is inherited from the page tree");
        assertEquals(300, page.getWidth());
        assertEquals(300, page.getDisplayHeight(), "a turned page shows its width as height");
        assertEquals("BT /F1 12 Tf (Hi) Tj ET", new String(page.getContent(), StandardCharsets.ISO_8859_1));
        assertEquals("Helvetica", new PdfFont(doc, page.fontEntries().next().getValue()).getName());
    }

    /** An xref stream (Flate with PNG predictors of all five types) and an object stream. */
    @Test
    void readsXrefStreamAndObjectStream() throws Exception {
        PdfDocument doc = new PdfDocument(sample().toBytesWithObjectStream());
        checkSample(doc);
        assertFalse(doc.isRepaired());
    }

    /** Wrong xref offsets or a wrong stream /Length make the document repair itself, and say so. */
    @Test
    void repairsBrokenCrossReferences() throws Exception {
        PdfDocument doc = new PdfDocument(sample().toBytes());
        checkSample(doc);
        assertFalse(doc.isRepaired());
        String file = new String(sample().toBytes(), StandardCharsets.ISO_8859_1);
        // The xref entry for offset 13 now says 99, where that object doesn't start, so the reader
        // must rescan the file.
        doc = new PdfDocument(bytes(file.replace("0000000013 00000 n", "0000000099 00000 n")));
        checkSample(doc);
        assertTrue(doc.isRepaired());
        // The content "BT /F1 12 Tf (Hi) Tj ET" is 23 bytes, so a /Length of 30 runs past it into
        // endstream.
        doc = new PdfDocument(bytes(file.replace("/Length 23", "/Length 30")));
        checkSample(doc);
        assertTrue(doc.isRepaired());
        // A body with no xref, trailer or catalog can't be repaired into a document and must
        // throw.
        assertThrows(PdfException.class, () -> new PdfDocument(bytes("%PDF-1.4\n1 0 obj << >> endobj\n")));
    }

    /** Literal and hex strings, names with #xx, numbers, references, nested containers, null. */
    @Test
    void parsesObjectSyntax() throws Exception {
        // \( and \) are escaped parentheses, \101 is octal 65 ('A'), a backslash before a newline
        // drops the line end, and the unescaped (c) stays as a balanced pair. In <48 69 7> the
        // spaces are skipped and the odd last digit is padded with 0, giving "Hip".
        byte[] text = bytes("7 0 obj <</S (a\\(b\\)\\101\\\n(c)) /H <48 69 7> /N#20x /x /A [1 -2.5 .5 3 0 R [true]]"
                + " /D <</Z null>> /Q null>> endobj");
        ByteArrayReader reader = new ByteArrayReader(text);
        // The parser reads the "7 0 obj" header too, so the dictionary carries object number 7.
        PdfDictionary d = (PdfDictionary) PdfIndirect.parse(new PdfLexer(reader), reader, null, true, true, false, null);
        assertEquals(7, d.getObjectNumber());
        assertEquals("a(b)A(c)", ((PdfString) d.get("S")).getText());
        assertEquals("Hip", ((PdfString) d.get("H")).getText());
        // #20 in a name is a space, so the key is "N x".
        assertEquals("x", ((PdfName) d.get("N x")).getName());
        PdfArray a = (PdfArray) d.get("A");
        // The array has five elements; the reference 3 0 R and the nested array count as 0 in the
        // float array, and .5 reads as 0.5.
        assertArrayEquals(new float[]{1, -2.5f, 0.5f, 0, 0}, a.toFloatArray());
        assertEquals(3, a.get(3).getObjectNumber());
        assertTrue(((PdfBoolean) ((PdfArray) a.getLast()).get(0)).value);
        // Entries whose value is null are dropped, which leaves /D empty and /Q absent.
        assertTrue(((PdfDictionary) d.get("D")).isEmpty());
        assertFalse(d.contains("Q"));
        // Serializing normalizes: parentheses escaped, the octal A written plainly, hex packed
        // with its padding, the space in the name written back as #20 and null entries left out.
        assertEquals("<</S (a\\(b\\)A\\(c\\)) /H <486970> /N#20x /x /A [1 -2.5 0.5 3 0 R [true]] /D <<>>>>", d.toString());
    }

    /** Filters in a chain: ASCIIHexDecode over FlateDecode. */
    @Test
    void decodesFilterChain() throws Exception {
        TestPdf pdf = TestPdf.onePage("", "");
        // Filters apply in the listed order when decoding, so the data is the hex of the deflated
        // bytes, ended by '>'; /Length 0 understates it and the content still comes back whole.
        pdf.set(4, "<< /Filter [/ASCIIHexDecode /FlateDecode] /Length 0 >>\nstream\n"
                + HexUtil.toHex(TestPdf.deflate(bytes("q 1 0 0 1 5 5 cm Q"))) + ">\nendstream");
        PdfDocument doc = new PdfDocument(pdf.toBytes());
        assertEquals("q 1 0 0 1 5 5 cm Q", new String(doc.getPage(0).getContent(), StandardCharsets.ISO_8859_1));
    }

    /** LZW (codes growing from 9 to 12 bits, a full table), ASCII85, RunLength and the TIFF predictor. */
    @Test
    void decodesLzwAscii85RunLengthAndTiffPredictor() {
        // 30000 bytes drawn from four letters with a fixed seed repeat enough to fill the LZW
        // table, so code widths pass from 9 to 12 bits on the same data every run.
        byte[] data = new byte[30000];
        Random random = new Random(7);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + random.nextInt(4));
        }
        assertArrayEquals(data, StreamFilters.decode(lzw(data), "LZWDecode", null));
        // A85 is the short name; z stands for four zero bytes, the space is skipped, and the last
        // group of three chars gives two bytes.
        assertArrayEquals(bytes("\0\0\0\0Man Ma"), StreamFilters.decode(bytes("<~z9jqo^ 9jn~>"), "A85", null));
        // Length byte 2 copies the next three bytes, 254 repeats the next byte 257 - 254 = 3
        // times, and 128 ends the data, so "zz" is ignored.
        assertArrayEquals(bytes("abcxxx"), StreamFilters.decode(bytes("\2abc\376x\200zz"), "RL", null));
        // Predictor 2 adds each sample to the one Colors samples before it in the row: with 3
        // colours and 2 columns, 5 + 10 = 15, 5 + 20 = 25, 5 + 30 = 35.
        PdfDictionary parms = new PdfDictionary(null);
        parms.put("Predictor", new PdfNumber(2));
        parms.put("Colors", new PdfNumber(3));
        parms.put("Columns", new PdfNumber(2));
        assertArrayEquals(new byte[]{10, 20, 30, 15, 25, 35},
                StreamFilters.decode(TestPdf.deflate(new byte[]{10, 20, 30, 5, 5, 5}), "FlateDecode", parms));
    }

    /** LZW-encodes as LZWDecode reads it (early change): a clear code first, 257 at the end. */
    private static byte[] lzw(byte[] data) {
        // Codes 256 and 257 are the clear and end codes, so the next free code is always
        // table.size() + 2.
        Map<String, Integer> table = new HashMap<>();
        for (int i = 0; i < 256; i++) {
            table.put(String.valueOf((char) i), i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // bits[0] collects the code bits and bits[1] counts those not yet written; an array lets
        // the lambda change them.
        long[] bits = {0, 0};
        // The reader's table is one entry behind, and its code grows one entry early.
        BiConsumer<Integer, Integer> write = (code, ahead) -> {
            // For example with 510 map entries and ahead 0, size is 512 and the code goes out in
            // 10 bits.
            int size = table.size() + 2 + ahead;
            int width = size >= 2048 ? 12 : size >= 1024 ? 11 : size >= 512 ? 10 : 9;
            bits[0] = bits[0] << width | code;
            // out.write keeps only the low eight bits, so older bits left higher in the long, or
            // shifted out of it, never reach the output.
            for (bits[1] += width; bits[1] >= 8; bits[1] -= 8) {
                out.write((int) (bits[0] >> (bits[1] - 8)));
            }
        };
        // The clear code starts the stream, in 9 bits.
        write.accept(256, 0);
        String w = "";
        for (byte b : data) {
            String next = w + (char) (b & 0xFF);
            // w is the longest string already in the table; when adding the byte leaves the table,
            // w's code is written and the longer string gets the next code.
            if (!table.containsKey(next)) {
                write.accept(table.get(w), 0);
                // Once 4096 codes exist, 12 bits can hold no more; the table then stays full and
                // no clear code is sent.
                if (table.size() + 2 < 4096) {
                    table.put(next, table.size() + 2);
                }
                next = String.valueOf((char) (b & 0xFF));
            }
            w = next;
        }
        // Flushes the last pending string; with empty data w stays "" and has no code.
        write.accept(table.get(w), 0);
        // By the end code the reader has added the entry for the last code, so its width is worked
        // out one entry ahead.
        write.accept(257, 1);
        // The remaining bits[1] bits are left-aligned in a last byte and zero-filled.
        out.write((int) (bits[0] << (8 - bits[1])));
        return out.toByteArray();
    }

    /** Operators with packed opcodes and whole operands; an inline image; serialize gives it back. */
    @Test
    void parsesAndSerializesContent() throws Exception {
        // Covers marked content, a TJ array, a dictionary operand, a comment and an inline image
        // whose data follows ID.
        String content = "/Tx BMC [(a) -20 (b)] TJ <</MCID 1>> BDC % note\nBI /W 2 /H 1 /F /AHx ID 0A0B\nEI EMC 0.5 g";
        List<ContentOperator> ops = ContentParser.parse(bytes(content));
        // The comment is dropped and the inline image becomes three operators, BI, ID and EI.
        assertEquals(List.of("BMC", "TJ", "BDC", "BI", "ID", "EI", "EMC", "g"), ops.stream().map(ContentOperator::getName).toList());
        // The opcode packs the operator's chars into an int, the first in the higher byte.
        assertEquals('T' << 8 | 'J', ops.get(1).opcode);
        // Operands are kept as their raw source bytes, a whole array as one operand.
        assertEquals("[(a) -20 (b)]", new String(ops.get(1).operands.get(0), StandardCharsets.ISO_8859_1));
        assertEquals("<</MCID 1>>", new String(ops.get(2).operands.get(0), StandardCharsets.ISO_8859_1));
        // The image's dictionary and data travel together as one ID operand, without the line end
        // before EI.
        assertEquals("/W 2 /H 1 /F /AHx ID 0A0B", new String(ops.get(4).operands.get(0), StandardCharsets.ISO_8859_1));
        // Serializing the reparsed list must give the same text and the same inline image bytes.
        List<ContentOperator> again = ContentParser.parse(bytes(ContentParser.serialize(ops)));
        assertEquals(ContentParser.serialize(ops), ContentParser.serialize(again));
        assertArrayEquals(ops.get(4).operands.get(0), again.get(4).operands.get(0));
    }
}
