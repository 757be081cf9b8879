package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * String helpers and the checks that tell the formats of signature data apart.
 */
public final class StringUtil {

    private static final byte[] PDF_HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);
    private static final String XML_DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";


    private StringUtil() {
    }


    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }


    /**
     * Replaces the characters &amp; &lt; &gt; &quot; and ' with HTML entities; null gives "".
     */
    public static String escapeHtml(String s) {
        // Null gives an empty string, not "null".
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * @return True for a PDF file with a signature field whose signature dictionary (it has a
     *         /ByteRange) is no document time stamp.
     */
    public static boolean isPdfSignature(byte[] data) {
        // The cheap header and text checks run first; the signature dictionaries are only parsed
        // when both pass.
        return isPdfDocument(data) && new ByteArrayReader(data).indexOf("/ByteRange", 0) >= 0
                && PdfSignatureContainer.hasSignatures(data);
    }


    /**
     * @return True for data that begins with the PDF header.
     */
    public static boolean isPdfDocument(byte[] data) {
        return ByteSearch.startsWith(data, PDF_HEADER);
    }


    /**
     * @param data The signature data.
     * @param charsetName The character set of the data; null for UTF-8.
     * @return True for an XML document that holds an XML signature element.
     */
    public static boolean isParsableSignature(byte[] data, Object charsetName) {
        if (data == null) {
            return false;
        }
        // An unknown charset name throws from Charset.forName.
        String text = new String(data, charsetName == null ? StandardCharsets.UTF_8
                : Charset.forName(charsetName.toString()));
        // trim does not remove U+FEFF, so a byte order mark is dropped before trimming.
        String trimmed = text.startsWith("\uFEFF") ? text.substring(1).trim() : text.trim();
        // A text test only: the namespace and the word may occur anywhere, and the XML is not
        // parsed.
        return trimmed.startsWith("<") && trimmed.contains(XML_DSIG_NAMESPACE) && trimmed.contains("Signature");
    }
}
