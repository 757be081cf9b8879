package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses content streams into operators and writes operators back as content.
 */
public final class ContentParser {

    /**
     * Opcode of ID: 'I' (73) << 8 | 'D' (68) = 18756. Its operand holds the whole inline image, so
     * serialize writes it without a name.
     */
    private static final int ID = 'I' << 8 | 'D';
    /**
     * Tokens starting with a sign, dot or digit are numbers, and true, false and null are
     * keywords; all of them are operands, not operators.
     */
    private static final Pattern OPERAND = Pattern.compile("[-+.\\d].*|true|false|null");

    private ContentParser() {
    }

    /**
     * Splits content into operators, each with the operands written before it. Comments are
     * skipped. An inline image "BI ... ID data EI" gives the operators BI, ID and EI; the one
     * operand of ID holds the image's dictionary entries, "ID", one space and the image data.
     *
     * @throws ParseException On an inline image without EI
     */
    public static List<ContentOperator> parse(byte[] data) throws ParseException {
        List<ContentOperator> operators = new ArrayList<>();
        List<byte[]> operands = new ArrayList<>();
        for (int i = skip(data, 0); i < data.length; i = skip(data, i)) {
            int end = end(data, i);
            String word = new String(data, i, end - i, StandardCharsets.ISO_8859_1);
            // A token that starts with a non-regular byte (name, string, array, dictionary) is
            // also an operand.
            if (!CharUtil.isRegular(data[i]) || OPERAND.matcher(word).matches()) {
                operands.add(Arrays.copyOfRange(data, i, end));
                i = end;
                continue;
            }
            // The operands gathered since the last operator go to this one; a new list keeps them
            // from being shared with the next operator.
            operators.add(new ContentOperator(opcode(word), operands));
            operands = new ArrayList<>();
            i = end;
            if (word.equals("BI")) {
                int dictionary = skip(data, i);
                int id = dictionary;
                // Steps token by token to a two-byte token ID, so "ID" inside a dictionary value
                // or a string is not taken.
                while (id < data.length && !(end(data, id) == id + 2 && data[id] == 'I' && data[id + 1] == 'D')) {
                    id = skip(data, end(data, id));
                }
                // Image data starts after ID and its single white-space byte; the clamp gives
                // empty data when no ID is found.
                int start = Math.min(id + 3, data.length);
                int ei = start;
                // EI counts only with white space before it and end of data or a non-regular byte
                // after it, so those two bytes inside image data are passed over.
                while (ei + 1 < data.length && !(data[ei] == 'E' && data[ei + 1] == 'I' && CharUtil.isWhitespace(data[ei - 1])
                        && (ei + 2 == data.length || !CharUtil.isRegular(data[ei + 2])))) {
                    ei++;
                }
                if (ei + 1 >= data.length) {
                    throw new ParseException("Inline image without EI", i);
                }
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                image.write(data, dictionary, id - dictionary);
                image.writeBytes("ID ".getBytes(StandardCharsets.US_ASCII));
                // Drops the white-space byte before EI; max keeps the length at 0 when EI directly
                // follows start.
                image.write(data, start, Math.max(0, ei - 1 - start));
                operators.add(new ContentOperator(ID, ByteUtil.toOperands(new byte[][]{image.toByteArray()})));
                operators.add(new ContentOperator('E' << 8 | 'I', new ArrayList<>()));
                i = ei + 2;
            }
        }
        return operators;
    }

    /**
     * @return The operator name packed into an int, first character highest.
     */
    private static int opcode(String name) {
        // Each character shifts the earlier ones up 8 bits, so more than four characters push the
        // first ones out of the int.
        int code = 0;
        for (char c : name.toCharArray()) {
            code = code << 8 | c;
        }
        return code;
    }

    /**
     * @return The offset of the next byte that is no white space and not in a comment.
     */
    private static int skip(byte[] data, int i) {
        while (i < data.length && (CharUtil.isWhitespace(data[i]) || data[i] == '%')) {
            if (data[i] == '%') {
                // A comment runs to the line end; the line break itself is left for the outer
                // loop.
                while (i < data.length && data[i] != '\n' && data[i] != '\r') {
                    i++;
                }
            } else {
                i++;
            }
        }
        return i;
    }

    /**
     * @return The offset after the token or value (string, array, dictionary) that starts at i.
     */
    private static int end(byte[] data, int i) {
        byte c = data[i];
        int j = i + 1;
        if (c == '(') {
            for (int depth = 1; j < data.length && depth > 0; j++) {
                // A backslash skips the next byte, so escaped brackets do not change depth; min
                // clamps when the escape is the last byte.
                if (data[j] == '\\') {
                    j++;
                } else if (data[j] == '(') {
                    depth++;
                } else if (data[j] == ')') {
                    depth--;
                }
            }
            return Math.min(j, data.length);
        }
        // Arrays and dictionaries are walked value by value with end, so nested values and strings
        // holding ] or >> do not close them early; unclosed ones run to the end.
        if (c == '[' || c == '<' && j < data.length && data[j] == '<') {
            String close = c == '[' ? "]" : ">>";
            for (j = skip(data, c == '[' ? j : j + 1); j < data.length; j = skip(data, end(data, j))) {
                if (new String(data, j, Math.min(close.length(), data.length - j), StandardCharsets.ISO_8859_1).equals(close)) {
                    return j + close.length();
                }
            }
            return data.length;
        }
        if (c == '<') {
            // A hex string ends just after the first >; "<>" gives two bytes.
            while (j < data.length && data[j - 1] != '>') {
                j++;
            }
            return j;
        }
        // Names are / plus the regular bytes after it; any other delimiter is a token of one byte.
        if (c == '/' || CharUtil.isRegular(c)) {
            while (j < data.length && CharUtil.isRegular(data[j])) {
                j++;
            }
        }
        return j;
    }

    /**
     * @return The operators as content: operands and operator on one line each. Bytes are read
     *         as UTF-8.
     */
    public static String serialize(List<ContentOperator> operators) {
        StringBuilder out = new StringBuilder();
        for (ContentOperator operator : operators) {
            for (byte[] operand : operator.operands) {
                out.append(new String(operand, StandardCharsets.UTF_8));
                // The operand of ID already holds "ID" and the image data.
                out.append(operator.opcode == ID ? "" : " ");
            }
            // The newline after the ID operand is the white space that parse needs before EI.
            out.append(operator.opcode == ID ? "" : operator.getName()).append('\n');
        }
        return out.toString();
    }
}
