package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses DER, and BER with indefinite lengths, into AsnElements: BOOLEAN, INTEGER, BIT STRING,
 * OCTET STRING, OBJECT IDENTIFIER, ENUMERATED, BMPString, UTCTime and GeneralizedTime, SEQUENCE and
 * SET get their own classes, context, application and private tags become AsnTaggedObjects, and
 * other universal types stay plain AsnElements. Each element keeps the bytes it was read from.
 */
public final class AsnParser {

    private AsnParser() {
    }

    /** Parses the element at the start of b; bytes after it are ignored. */
    public static AsnElement parse(byte[] b) throws ParseException {
        // pos is a one-element array so that recursive reads advance one shared position.
        return read(b, new int[1], b.length);
    }

    /** Reads the stream to its end and parses the element at its start. */
    public static AsnElement parse(InputStream is) throws ParseException, IOException {
        return parse(is.readAllBytes());
    }

    /** Reads one element from b at pos[0], not past end, and moves pos[0] behind it. */
    private static AsnElement read(byte[] b, int[] pos, int end) throws ParseException {
        int start = pos[0];
        int id = next(b, pos, end);
        int tag = id & 0x1f;
        // High tag number form. The loop ends at the last tag byte, or once the tag reaches 2^24,
        // so the int shift cannot overflow.
        if (tag == 0x1f) {
            tag = 0;
            int c;
            do {
                c = next(b, pos, end);
                tag = (tag << 7) | (c & 0x7f);
            } while ((c & 0x80) != 0 && tag < (1 << 24));
        }
        boolean constructed = (id & 0x20) != 0;
        int len = next(b, pos, end);
        // A length byte of 0x80 alone means indefinite length, which is allowed only for
        // constructed elements.
        boolean indefinite = len == 0x80;
        if (indefinite && !constructed) throw new ParseException("Indefinite length of a primitive element", start);
        // Long form: the low bits count the length bytes, at most 4. A four-byte value with the
        // top bit set turns negative and is rejected.
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 4) throw new ParseException("ASN.1 length too large", start);
            len = 0;
            for (int i = 0; i < n; i++) len = (len << 8) | next(b, pos, end);
            if (len < 0) throw new ParseException("ASN.1 length too large", start);
        }
        int from = pos[0];
        // A definite length must fit before end, which is the parent's end for nested elements.
        if (!indefinite && len > end - from) throw new ParseException("ASN.1 length past the end of the data", start);
        // With indefinite length, children may run up to the parent's end until the
        // end-of-contents marker is found.
        int to = indefinite ? end : from + len;
        List<AsnElement> children = null;
        if (constructed) {
            children = new ArrayList<AsnElement>();
            // End-of-contents is two zero bytes at the current position. If it never comes,
            // reading the next child runs past end and throws.
            while (indefinite ? !(pos[0] + 1 < end && b[pos[0]] == 0 && b[pos[0] + 1] == 0) : pos[0] < to) {
                children.add(read(b, pos, to));
            }
            if (indefinite) {
                to = pos[0];
                // Content stops before the two zero bytes, but pos moves past them so the kept
                // encoding includes them.
                pos[0] += 2;
            }
        }
        // Moves past primitive content; for constructed elements the children already end at or
        // beyond to.
        pos[0] = Math.max(pos[0], to);
        AsnElement e = create(id & 0xe0, tag, Arrays.copyOfRange(b, from, to), children);
        // Set after create, because subclass constructors such as AsnBoolean's clear the encoding
        // through setContent.
        e.encoding = Arrays.copyOfRange(b, start, pos[0]);
        return e;
    }

    private static int next(byte[] b, int[] pos, int end) throws ParseException {
        if (pos[0] >= end) throw new ParseException("ASN.1 data ends early", pos[0]);
        return b[pos[0]++] & 0xff;
    }

    /**
     * Makes the element for an identifier (class and constructed bits, tag number) with its content
     * octets and, when constructed, its parsed children.
     */
    static AsnElement create(int tagFlags, int tag, byte[] content, List<AsnElement> children) throws ParseException {
        AsnElement e;
        // Any non-universal class becomes an AsnTaggedObject, whatever its tag number.
        if ((tagFlags & 0xc0) != 0) {
            e = new AsnTaggedObject(children);
        } else if (tag == 16 || tag == 17) {
            if (children == null) throw new ParseException("SEQUENCE or SET not constructed", 0);
            e = new AsnSequence(tag == 16, children);
        } else if (children != null) {
            e = new AsnElement();
        } else {
            switch (tag) {
            case 1: e = new AsnBoolean(content); break;
            case 2: e = new AsnInteger(content); break;
            case 3:
                if (content.length == 0) throw new ParseException("Empty BIT STRING", 0);
                e = new BitString(content);
                break;
            case 4: e = new AsnOctetString(content); break;
            case 6: e = new AsnObjectId(content); break;
            case 10: e = new AsnEnumerated(content); break;
            case 23: case 24: e = new AsnGeneralizedTime(tag, content); break;
            case 30: e = new BmpString(content); break;
            default: e = new AsnElement();
            }
        }
        // Overwritten after construction, so every element carries the identifier and content
        // octets exactly as read.
        e.tagFlags = tagFlags;
        e.tagNumber = tag;
        e.content = content;
        return e;
    }
}
