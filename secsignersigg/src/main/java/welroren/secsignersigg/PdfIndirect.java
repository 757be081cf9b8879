package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base of the objects that can stand as indirect objects in a document (every kind but a
 * reference), and the parser that reads them from PDF syntax.
 */
public abstract class PdfIndirect extends PdfObject {

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern INTEGER = Pattern.compile("\\d+");

    /**
     * Reads one object, starting with the lexer's next token.
     *
     * @param lexer         the lexer over the reader
     * @param reader        the reader, for the raw bytes of literal strings and stream data
     * @param document      the document that references are resolved in; may be null
     * @param indirect      read the header "n g obj" first, and give the object that number
     * @param allowStream   read the stream data after a dictionary followed by "stream"
     * @param scanEndstream end the stream data at the "endstream" keyword instead of after /Length
     *                      bytes (which is also done when /Length does not fit)
     * @param context       the document's parser context: the set of object numbers being
     *                      resolved; a /Length referring to one of them is not resolved, and the
     *                      end is scanned instead
     * @return The object; a PdfReference when the text is "n g R"
     * @throws ParseException On syntax that is no PDF object
     */
    public static PdfObject parse(PdfLexer lexer, ByteArrayReader reader, PdfDocument document, boolean indirect,
            boolean allowStream, boolean scanEndstream, Object context) throws ParseException {
        lexer.nextToken();
        int number = 0;
        if (indirect) {
            String text = lexer.tokenText;
            lexer.nextToken();
            lexer.nextToken();
            // Only the object number and "obj" are checked; the generation token is skipped.
            if (text == null || !INTEGER.matcher(text).matches() || !"obj".equals(lexer.tokenText)) {
                throw new ParseException("No object header \"n g obj\"", (int) reader.getPosition());
            }
            number = Integer.parseInt(text);
            lexer.nextToken();
        }
        PdfObject value = parseValue(lexer, reader, document);
        // The token after a dictionary is read only to look for "stream".
        if (allowStream && value instanceof PdfDictionary) {
            lexer.nextToken();
            if (lexer.tokenType == -3 && "stream".equals(lexer.tokenText)) {
                readStream((PdfDictionary) value, reader, document, scanEndstream, context);
            }
        }
        // A reference gets no object number.
        if (indirect && value instanceof PdfIndirect) {
            value.objectNumber = number;
        }
        return value;
    }

    /**
     * Reads the value that starts with the lexer's current token.
     */
    private static PdfObject parseValue(PdfLexer lexer, ByteArrayReader reader, PdfDocument document)
            throws ParseException {
        int type = lexer.tokenType;
        if (type == -3) {
            String text = lexer.tokenText;
            if (text.equals("true") || text.equals("false")) {
                return new PdfBoolean(text.equals("true"));
            }
            if (text.equals("null")) {
                return new PdfNull();
            }
            if (!NUMBER.matcher(text).matches()) {
                throw new ParseException("Unexpected keyword " + text, (int) reader.getPosition());
            }
            if (text.indexOf('.') >= 0) {
                return new PdfReal(Double.parseDouble(text));
            }
            // An integer may start a reference "n g R".
            lexer.nextToken();
            // Only unsigned integers can form a reference; "-1 0 R" is read as a number.
            if (lexer.tokenType == -3 && INTEGER.matcher(lexer.tokenText).matches() && INTEGER.matcher(text).matches()) {
                String generation = lexer.tokenText;
                lexer.nextToken();
                if (lexer.tokenType == -3 && lexer.tokenText.equals("R")) {
                    return new PdfReference(Integer.parseInt(text), Integer.parseInt(generation));
                }
                lexer.pushBack();
            }
            // The tokens read past the integer are pushed back so the caller sees them again.
            lexer.pushBack();
            return new PdfNumber((double) Long.parseLong(text));
        }
        switch (type) {
            case '/':
                return new PdfName(readName(lexer));
            case '(':
                return new PdfString(readLiteral(reader), false);
            case '[':
                PdfArray array = new PdfArray();
                // Each item starts at the current token; the loop ends on ']', and the end of data
                // fails.
                for (lexer.nextToken(); lexer.tokenType != ']'; lexer.nextToken()) {
                    checkEnd(lexer, reader);
                    array.items.add(parseValue(lexer, reader, document));
                }
                return array;
            case '<':
                lexer.nextToken();
                if (lexer.tokenType != '<') {
                    StringBuilder hex = new StringBuilder();
                    for (; lexer.tokenType != '>'; lexer.nextToken()) {
                        checkEnd(lexer, reader);
                        hex.append(lexer.tokenText);
                    }
                    return new PdfString(HexUtil.fromHex(hex.toString()), true);
                }
                PdfDictionary dictionary = new PdfDictionary(document);
                for (lexer.nextToken(); lexer.tokenType != '>'; lexer.nextToken()) {
                    checkEnd(lexer, reader);
                    if (lexer.tokenType != '/') {
                        throw new ParseException("Dictionary key is no name", (int) reader.getPosition());
                    }
                    String key = readName(lexer);
                    lexer.nextToken();
                    checkEnd(lexer, reader);
                    PdfObject value = parseValue(lexer, reader, document);
                    // A null value is the same as a missing entry.
                    if (!(value instanceof PdfNull)) {
                        dictionary.entries.put(key, value);
                    }
                }
                // The loop stops at the first '>'; this reads the second one of ">>".
                lexer.nextToken();
                return dictionary;
            default:
                checkEnd(lexer, reader);
                throw new ParseException("Unexpected '" + (char) type + "'", (int) reader.getPosition());
        }
    }

    private static void checkEnd(PdfLexer lexer, ByteArrayReader reader) throws ParseException {
        if (lexer.tokenType == -2) {
            throw new ParseException("Unexpected end of data", (int) reader.getPosition());
        }
    }

    /**
     * Reads the name after a slash token; #xx stands for the byte xx.
     */
    private static String readName(PdfLexer lexer) {
        lexer.nextToken();
        // A slash that is not followed by a plain word gives the empty name. The token is pushed
        // back for the caller.
        if (lexer.tokenType != -3 || lexer.tokenHasEscape) {
            lexer.pushBack();
            return "";
        }
        String text = lexer.tokenText;
        StringBuilder name = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // "#41" becomes 'A'. A '#' that is not followed by two hex digits is kept as it is.
            if (c == '#' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
                    && Character.digit(text.charAt(i + 2), 16) >= 0) {
                name.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                name.append(c);
            }
        }
        return name.toString();
    }

    /**
     * Reads the bytes of a literal string after its "(" up to the matching ")", undoing escapes.
     */
    private static byte[] readLiteral(ByteArrayReader reader) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 1;
        for (int c = reader.read(); c >= 0; c = reader.read()) {
            if (c == '\\') {
                c = reader.read();
                int k = "nrtbf".indexOf(c);
                if (k >= 0) {
                    out.write("\n\r\t\b\f".charAt(k));
                } else if (c >= '0' && c <= '7') {
                    int code = c - '0';
                    for (int i = 0; i < 2; i++) {
                        c = reader.read();
                        if (c < '0' || c > '7') {
                            reader.setPosition(reader.getPosition() - (c < 0 ? 0 : 1));
                            break;
                        }
                        code = code * 8 + c - '0';
                    }
                    out.write(code);
                } else if (c == '\r') {
                    // A backslash before the end of a line continues the string on the next one.
                    if (reader.read() != '\n') {
                        reader.setPosition(reader.getPosition() - 1);
                    }
                } else if (c >= 0 && c != '\n') {
                    out.write(c);
                }
                continue;
            }
            // Balanced parentheses inside the string are kept; "(a(b)c)" gives "a(b)c". The end of
            // data ends the string without an error.
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * Reads the stream data after the keyword "stream" into the dictionary.
     */
    private static void readStream(PdfDictionary dictionary, ByteArrayReader reader, PdfDocument document,
            boolean scanEndstream, Object context) throws ParseException {
        // The lexer has read the end of line after "stream"; CR LF takes one byte more.
        int start = (int) reader.getPosition();
        if (reader.matches("\r\n", start - 1)) {
            start++;
        } else if (!reader.matches("\n", start - 1) && !reader.matches("\r", start - 1)) {
            start--;
        }
        PdfObject length = dictionary.get("Length");
        if (length instanceof PdfReference && document != null
                && !(context instanceof Set && ((Set<?>) context).contains(length.getObjectNumber()))) {
            length = document.resolve(length.getObjectNumber());
        }
        int end = length instanceof PdfNumber ? start + ((PdfNumber) length).intValue() : -1;
        // Scan for endstream when asked, when /Length is missing or not a number (end is -1), when
        // it is negative or overflows (end < start), or when endstream does not follow the counted
        // bytes.
        if (scanEndstream || end < start || !endstreamAt(reader, end)) {
            end = reader.indexOf("endstream", start);
            if (end < 0) {
                throw new ParseException("Stream without endstream", start);
            }
            // The end of line before "endstream" belongs to the keyword, not to the data; CR LF
            // removes two bytes.
            if (reader.matches("\r\n", end - 2)) {
                end -= 2;
            } else if (reader.matches("\n", end - 1) || reader.matches("\r", end - 1)) {
                end--;
            }
            // A scan the caller did not ask for marks the document as repaired.
            if (!scanEndstream && document != null) {
                document.repaired = true;
            }
        }
        // Math.max keeps the range from being negative.
        dictionary.setRawData(reader.copy(start, Math.max(start, end)));
    }

    /**
     * @return True when "endstream" follows the offset after optional white space.
     */
    private static boolean endstreamAt(ByteArrayReader reader, int offset) {
        while (offset >= 0 && offset < reader.length() && CharUtil.isWhitespace((byte) reader.byteAt(offset))) {
            offset++;
        }
        return reader.matches("endstream", offset);
    }
}
