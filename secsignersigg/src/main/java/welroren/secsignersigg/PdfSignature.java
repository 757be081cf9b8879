package welroren.secsignersigg;

import java.nio.charset.Charset;

/**
 * A signature dictionary (/Type /Sig): /Filter, /SubFilter, /ByteRange, /Contents, /Name, /Reason,
 * /Location, /ContactInfo, /M.
 */
public class PdfSignature extends PdfDictionary {

    /**
     * A view of a signature dictionary read from a document; it shares the dictionary's entries.
     */
    public PdfSignature(PdfDictionary dictionary) {
        // The view shares the entries of the given dictionary, so a change through either one
        // shows in both.
        super(dictionary.document, dictionary.entries);
        // The object number is copied too, so the view refers to the same indirect object.
        this.objectNumber = dictionary.objectNumber;
    }

    /**
     * @return The entry as text: a string's bytes decoded with the charset (UTF-16 after a byte
     *         order mark), a name as it is; null when missing.
     */
    public String getString(String key, String charset) {
        PdfObject value = lookup(key);
        if (value instanceof PdfString) {
            byte[] bytes = ((PdfString) value).getBytes();
            // Only the big-endian mark FE FF is recognised; any other string, including one marked
            // FF FE, is decoded with the given charset.
            boolean bom = bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF;
            return bom ? ((PdfString) value).getText() : new String(bytes, Charset.forName(charset));
        }
        return value == null ? null : value.toString();
    }
}
