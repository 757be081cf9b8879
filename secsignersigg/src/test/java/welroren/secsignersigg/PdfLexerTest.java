/*
 * Checks PdfLexer over in-memory bytes: the token types and texts it gives for delimiters, names,
 * numbers, strings and keywords, that it skips comments, and how many tokens its push-back can
 * replay.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PdfLexerTest {

    /**
     * Latin-1 keeps one byte per char.
     */
    private static PdfLexer lexer(String text) {
        return new PdfLexer(new ByteArrayReader(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** Keywords as -3 with their text, delimiters as themselves, comments skipped, -2 at the end. */
    @Test
    void tokenizesKeywordsDelimitersAndComments() {
        // Delimiters come back as their char codes: 91 '[', 47 '/', 40 '(', 41 ')', 93 ']', 60
        // '<', 62 '>'. Name, number, string and hex texts come as text tokens between them, and
        // the comment up to the line end is skipped.
        PdfLexer lx = lexer("%comment\r\n[/Name 12(x)]<41>\t obj% trailing\nR");
        List<String> tokens = new ArrayList<>();
        boolean[] spaceBefore = new boolean[4];
        do {
            lx.nextToken();
            tokens.add(lx.tokenType == -3 ? lx.tokenText : String.valueOf(lx.tokenType));
            // The third token is the text Name right after its slash, the fourth is 12 after a
            // space; the flag is recorded for both.
            if (tokens.size() == 3) spaceBefore[0] = lx.tokenHasEscape;
            if (tokens.size() == 4) spaceBefore[1] = lx.tokenHasEscape;
        } while (lx.tokenType != -2);
        assertEquals(List.of("91", "47", "Name", "12", "40", "x", "41", "93", "60", "41", "62", "obj", "R", "-2"),
                tokens);
        assertFalse(spaceBefore[0], "a name's text follows the slash directly");
        assertTrue(spaceBefore[1]);
    }

    /** Up to three tokens go back and are replayed oldest first; a fourth push-back fails. */
    @Test
    void pushBackReplaysAtMostThreeTokens() {
        PdfLexer lx = lexer("1 0 R /Next");
        // After four tokens the current one is '/'; three push-backs return '/', R and 0, which
        // replay from 0, and Next is then read fresh.
        for (int i = 0; i < 4; i++) lx.nextToken();
        lx.pushBack();
        lx.pushBack();
        lx.pushBack();
        assertThrows(IllegalStateException.class, lx::pushBack);
        lx.nextToken();
        assertEquals("0", lx.tokenText);
        lx.nextToken();
        assertEquals("R", lx.tokenText);
        lx.nextToken();
        assertEquals('/', lx.tokenType);
        lx.nextToken();
        assertEquals("Next", lx.tokenText);
    }
}
