package welroren.secsignersigg;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A lexer for the PDF format. Use {@code nextToken()} to go to the next
 * symbol, then use the field {@code tokenType} to get the token type:
 * -2 at the end of the input, -3 for a keyword whose text is then in
 * {@code tokenText}, otherwise the delimiter character itself.
 * Comments are skipped.
 */
public class PdfLexer {

    /** The source to read the data from. */
    private final ByteArrayReader source;

    /** Buffer to analyze the tokens. */
    private char[] buffer = new char[40];

    /**
     * Marks that no character is pending.
     */
    private final static int DONE = Integer.MAX_VALUE;

    private int pendingChar = DONE;

    private final byte[] charClasses;

    public int tokenType = -1;

    public String tokenText;
    public boolean tokenHasEscape;
    public long tokenPosition;

    /**
     * Keeps the last three tokens read, so at most three can be pushed back.
     */
    private LinkedList<Token> pushbackTokens = new LinkedList<>();
    private int pushbackCount;

    /**
     * Creates a new tokenizer.
     * @param source  the file to read from
     */
    public PdfLexer(ByteArrayReader source) {
        this.source = source;
        // One class per char value: bit 1 whitespace, bit 2 keyword text, bit 4 comment start, and
        // 0 for a delimiter, which becomes its own token.
        charClasses = new byte[65535];
        Arrays.fill(charClasses, (byte) 0x02); // keyword
        charClasses[0] = 0x01;  // whitespace
        charClasses[9] = 0x01;  // whitespace
        charClasses[10] = 0x01;  // whitespace
        charClasses[12] = 0x01;  // whitespace
        charClasses[13] = 0x01;  // whitespace
        charClasses[32] = 0x01;  // whitespace
        charClasses[37] = 0x04;  // % starts a comment
        charClasses[91] = 0x00;  // [
        charClasses[93] = 0x00;  // ]
        charClasses[40] = 0x00;  // (
        charClasses[41] = 0x00;  // )
        charClasses[47] = 0x00;  // /
        charClasses[60] = 0x00;  // <
        charClasses[62] = 0x00;  // >
    }

    private final int readToken() {
        int ch = pendingChar;
        if (ch < 0) ch = DONE;
        if (ch == DONE) {
            ch = source.read();
            // Returns -2 at end of input.
            if (ch < 0) return tokenType = -2;
        }
        tokenText = null;
        tokenType = ch;
        pendingChar = DONE;
        tokenPosition = source.getPosition();
        tokenHasEscape = false;
        byte cc = charClasses[ch];

        //skip whitespaces
        while ((cc & 0x01) != 0) {
            ch = source.read();
            if (ch < 0) return tokenType = -2;
            cc = charClasses[ch];
            // Set whenever whitespace came before the token.
            tokenHasEscape = true;
        }
        tokenPosition = source.getPosition();

        if ((cc & 0x02) != 0) {
            int p = 0;
            do {
                if (p >= buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length << 1);
                }
                buffer[p++] = (char) ch;
                ch = source.read();
            } while ((((ch < 0) ? 1 : charClasses[ch]) & 0x02) != 0);

            pendingChar = ch;
            tokenText = String.copyValueOf(buffer, 0, p);
            return tokenType = -3;

        } else if ((cc & 0x04) != 0) {
            int read;
            do {
                read = source.read();
            } while ((read != '\n') && (read != '\r') && (read >= 0));
            pendingChar = read;  // remember EOL
            return readToken();  // go for next token
        }
        return tokenType = ch;
    }

    /**
     * Replays pushed-back tokens oldest first before reading more; replay restores only type and
     * text, not position or the escape flag.
     */
    public void nextToken() {
        if (pushbackCount > 0) {
            final Token pushbackToken =
                    pushbackTokens.get(pushbackTokens.size() - pushbackCount);
            tokenText = pushbackToken.text;
            tokenType = pushbackToken.type;
            pushbackCount--;
        } else {
            readToken();
            pushbackTokens.add(new Token(tokenType, tokenText));
            if (pushbackTokens.size() > 3) pushbackTokens.removeFirst();
        }
    }

    public void pushBack() {
        // pushBack can undo at most as many tokens as are stored, at most three.
        if (pushbackCount >= pushbackTokens.size()) {
            throw new IllegalStateException("No further pushback possible");
        }
        pushbackCount++;
    }

    public void close() {
        buffer = null;
        pushbackTokens.clear();
        pushbackTokens = null;
    }


    private class Token {
        private int type;
        private String text;

        public Token(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }
}
