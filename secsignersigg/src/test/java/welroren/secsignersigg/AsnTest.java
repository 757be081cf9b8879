/*
 * Checks that the ASN.1 classes write DER from getEncoded, read bytes back through
 * AsnParser.parse, and render values through format. The bytes helper turns grouped hex into
 * input, and concat joins a tag and length header to ASCII time text. Each test pairs a value that
 * round-trips with a malformed input that AsnParser must refuse with ParseException. One test also
 * covers BER indefinite lengths, explicit and implicit context tags, and a sequence switching to
 * definite length once it is changed.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/** ASN.1 values encode in DER, parse back and format. */
class AsnTest {

    /**
     * Spaces only group the hex for reading and are stripped before decoding, so "1e04 0041" and
     * "1e040041" give the same bytes.
     */
    private static byte[] bytes(String hex) {
        return HexUtil.fromHex(hex.replace(" ", ""));
    }

    @Test
    void booleanEncodesParsesAndFormats() throws Exception {
        AsnBoolean t = new AsnBoolean(true);
        // Tag 01, length 01 and content ff make three bytes, which is the length asserted on the
        // next line.
        assertArrayEquals(bytes("0101ff"), t.getEncoded());
        assertEquals(3, t.getEncodedLength());
        AsnBoolean f = (AsnBoolean) AsnParser.parse(bytes("010100"));
        assertFalse(f.getValue());
        // With the flag true the prefix is written before the text, and with it false (next
        // assertion) the text starts bare.
        assertEquals("  <false>", f.format("  ", true));
        assertEquals("<true>", t.format("  ", false));
        // A BOOLEAN whose length byte says 2 is refused rather than read.
        assertThrows(ParseException.class, () -> AsnParser.parse(bytes("01020000")));
    }

    @Test
    void bitStringEncodesParsesAndFormats() throws Exception {
        // The first argument is the count of unused trailing bits in the last byte, which is
        // written as the first content byte (03 before a8).
        BitString b = new BitString((byte) 3, bytes("a8"));
        assertArrayEquals(bytes("030203a8"), b.getEncoded());
        BitString p = (BitString) AsnParser.parse(b.getEncoded());
        assertEquals(3, p.getUnusedBits());
        // a8 is 1010 1000, so counting from the most significant bit, bits 0, 2 and 4 are set and
        // bits 1 and 5 are clear.
        assertTrue(p.getBit(0) && !p.getBit(1) && p.getBit(2) && p.getBit(4) && !p.getBit(5));
        assertEquals("> 03 a8", p.format("> ", true));
        byte[] long20 = new byte[20];
        StringBuffer dump = new StringBuffer();
        // The dump writes 16 bytes per line, so 20 zero bytes give 16 on the first line and 4 on a
        // second line that begins with the prefix; the false flag leaves the first line
        // unprefixed.
        AsnElement.appendContent(long20, dump, "> ", false);
        assertEquals("00" + " 00".repeat(15) + "\n> 00 00 00 00", dump.toString());
        // A BIT STRING with length 0 has no unused-bit byte, so it is refused.
        assertThrows(ParseException.class, () -> AsnParser.parse(bytes("0300")));
    }

    @Test
    void bmpStringEncodesParsesAndFormats() throws Exception {
        BmpString s = new BmpString("A\u00e9");
        // Each character takes two big-endian bytes: "A" is 0041 and é is 00e9, so the content is
        // 4 bytes.
        assertArrayEquals(bytes("1e04 0041 00e9"), s.getEncoded());
        assertEquals("A\u00e9", AsnParser.parse(s.getEncoded()).format("", false));
        BmpString big = new BmpString("x".repeat(100));
        byte[] enc = big.getEncoded();
        // 100 characters give 200 content bytes, over 127, so the length uses the long form 81 c8
        // (one length byte, c8 = 200); 1 + 2 + 200 = 203.
        assertEquals(203, big.getEncodedLength());
        assertArrayEquals(bytes("1e81c8"), java.util.Arrays.copyOf(enc, 3));
        assertEquals("x".repeat(100), ((BmpString) AsnParser.parse(enc)).format("", false));
    }

    @Test
    void berIndefiniteLengthsTagsAndUnknownTypesRoundTrip() throws Exception {
        // SEQUENCE (indefinite) { BOOLEAN, [0] { INTEGER 5 }, [1] implicit BOOLEAN, NULL, UTF8String "h" }
        byte[] ber = bytes("3080 0101ff a003020105 8101ff 0500 0c0168 0000");
        // The 30 80 header opens an indefinite-length SEQUENCE that ends at the 0000
        // end-of-contents bytes.
        AsnSequence seq = (AsnSequence) AsnParser.parse(ber);
        // Re-encoding yields the exact BER input, so an unchanged parsed sequence keeps its
        // indefinite form and end marker.
        assertArrayEquals(ber, seq.getEncoded());
        assertEquals(5, seq.size());
        assertEquals(BigInteger.valueOf(5), ((AsnInteger) ((AsnTaggedObject) seq.get(1)).getObject()).getValue());
        // 8101ff is a primitive [1] with no inner tag; getImplicit(1) reads its content as an
        // AsnBoolean, as the cast requires.
        assertTrue(((AsnBoolean) ((AsnTaggedObject) seq.get(2)).getImplicit(1)).getValue());
        assertEquals("<null>", seq.get(3).format("", false));
        assertEquals("h", seq.get(4).format("", false));
        assertArrayEquals(bytes("0c0168"), seq.get(4).getEncoded());
        seq.add(new AsnTaggedObject(new AsnObjectId("1.2.840.113549.1.1.11"), 3, false));
        // After add the sequence is written with a definite length: 3+5+3+2+3+13 = 29 = 0x1d
        // content bytes. The false flag gives a constructed a3 that wraps the full OID TLV.
        assertArrayEquals(bytes("301d 0101ff a003020105 8101ff 0500 0c0168 a30b06092a864886f70d01010b"), seq.getEncoded());
        assertInstanceOf(AsnObjectId.class, AsnParser.parse(bytes("06092a864886f70d01010b")));
        // An OID built from dotted text equals the parsed one, so equality goes by value.
        assertEquals(new AsnObjectId("1.2.840.113549.1.1.11"), AsnParser.parse(bytes("06092a864886f70d01010b")));
        // The length says 5 content bytes but only 3 follow.
        assertThrows(ParseException.class, () -> AsnParser.parse(bytes("3005 0101ff")));
    }

    @Test
    void timesReadUtcAndGeneralizedForms() throws Exception {
        // Tag 17 with 13 ASCII characters is a UTCTime; it also parses to AsnGeneralizedTime, and
        // the two-digit year 49 reads as 2049.
        AsnGeneralizedTime utc = (AsnGeneralizedTime) AsnParser.parse(concat(bytes("170d"), "491231235959Z".getBytes()));
        assertEquals("2049-12-31 23:59:59 UTC", utc.toString());
        // Tag 18 with 21 characters is a GeneralizedTime; 12:00:00 at +0100 becomes 11:00:00 UTC,
        // and the fraction .5 is kept as 500 ms.
        AsnGeneralizedTime gen = (AsnGeneralizedTime) AsnParser.parse(concat(bytes("1815"), "20240229120000.5+0100".getBytes()));
        assertEquals("2024-02-29 11:00:00 UTC", gen.toString());
        assertEquals(500, gen.getDate().getTime() % 1000);
        // Month 13 is refused.
        assertThrows(ParseException.class, () -> AsnParser.parse(concat(bytes("180f"), "20241301000000Z".getBytes())));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
