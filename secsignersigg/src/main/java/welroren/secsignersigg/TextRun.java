/*
 * Collects the character codes drawn by one text-showing call, with the call's operand text as key
 * and its font. getText joins the codes' string forms once and caches the result until addGlyph
 * adds another code.
 */
package welroren.secsignersigg;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class TextRun {

    private final PdfFont font;
    private final String key;
    private final LinkedList<CharCode> glyphs;
    private List<Pair2<CharCode, CharCode, String, String>> cachedPairs;
    private String cachedText;


    public TextRun(String key, PdfFont font) {
        this.font = font;
        this.key = key;
        glyphs = new LinkedList<>();
    }


    public void addGlyph(CharCode code) {
        glyphs.add(code);
        cachedText = null;
    }


    public String getText() {
        if (cachedText == null) {
            cachedText = glyphs.stream().map(String::valueOf).collect(Collectors.joining());
        }
        return cachedText;
    }


    public void clearPairs() {
        if (cachedPairs != null) {
            cachedPairs.clear();
            cachedPairs = null;
        }
    }

    @Override
    public String toString() {
        return getText();
    }


    /**
     * Drops the pair cache and empties the glyph list.
     */
    public void clear() {
        clearPairs();
        if (glyphs != null) {
            glyphs.clear();
        }
    }
}
