package welroren.secsignersigg;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A font of a PDF document: its type, names, style, glyph widths and outlines, the Unicode text
 * of its character codes (from /ToUnicode or the encoding) and the encoding of text into its codes.
 * Simple fonts have one-byte codes; Type0 fonts two-byte codes (Identity-H).
 */
public class PdfFont {

    /** The names of the WinAnsiEncoding glyphs of codes 32 to 255; "-" where the code has none. */
    private static final String WIN_ANSI_NAMES = "space exclam quotedbl numbersign dollar percent ampersand"
            + " quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two three four"
            + " five six seven eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M"
            + " N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e"
            + " f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde - Euro -"
            + " quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand Scaron"
            + " guilsinglleft OE - Zcaron - - quoteleft quoteright quotedblleft quotedblright bullet endash emdash"
            + " tilde trademark scaron guilsinglright oe - zcaron Ydieresis nbspace exclamdown cent sterling"
            + " currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot sfthyphen"
            + " registered macron degree plusminus twosuperior threesuperior acute mu paragraph periodcentered"
            + " cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters questiondown"
            + " Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis"
            + " Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply"
            + " Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde"
            + " adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis"
            + " eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex"
            + " udieresis yacute thorn ydieresis";
    /**
     * WinAnsi glyph names mapped to their one-char text, plus the fi and fl ligatures.
     */
    private static final Map<String, String> GLYPH_NAMES = new HashMap<>();
    private static final Pattern HEX = Pattern.compile("<([0-9A-Fa-f]*)>");

    static {
        // Name i stands for code 32 + i, the same code that winAnsi() gives at index i.
        String[] names = WIN_ANSI_NAMES.split(" ");
        String text = new String(winAnsi(), Charset.forName("windows-1252"));
        for (int i = 0; i < names.length; i++) {
            // putIfAbsent keeps the first code of a repeated name.
            GLYPH_NAMES.putIfAbsent(names[i], text.substring(i, i + 1));
        }
        GLYPH_NAMES.put("fi", "\uFB01");
        GLYPH_NAMES.put("fl", "\uFB02");
        // "-" marks codes without a glyph; removing it keeps that placeholder from resolving as a
        // glyph name.
        GLYPH_NAMES.remove("-");
    }

    final PdfDocument document;
    /** The font dictionary; null for a standard font made by name. */
    final PdfDictionary dictionary;
    /** The font descriptor (of the descendant font for Type0), or null. */
    final PdfDictionary descriptor;
    private final String name;
    private final int fontType;
    /** The text of each one-byte code by the encoding. */
    private final String[] encoding = new String[256];
    /**
     * Unicode text by code from /ToUnicode; it takes precedence over the encoding in getUnicode
     * and codeOf.
     */
    private final Map<Integer, String> toUnicode = new HashMap<>();
    /** Widths by code, in text space units per unit font size. */
    private final Map<Integer, Float> widths = new HashMap<>();
    private float defaultWidth;
    /** The AWT font whose widths stand in for a font without widths (the standard 14). */
    private Font metricsFont;
    /** The AWT font the glyph outlines come from, and the same font when it is the embedded one. */
    private Font glyphFont;
    /**
     * Set only when FontFile2 loads; getGlyphArea compares against it to tell the embedded program
     * from a substitute.
     */
    private Font embeddedFont;
    private final Map<Integer, Area> glyphAreas = new HashMap<>();
    private final Map<Integer, Shape> glyphShapes = new HashMap<>();

    /**
     * The standard font Helvetica.
     */
    public PdfFont() {
        this("Helvetica");
    }

    /**
     * A standard font by its name ("Times-Bold", "Courier", ...); another name gives Helvetica.
     */
    public PdfFont(String name) {
        this.document = null;
        this.dictionary = null;
        this.descriptor = null;
        // "Times-Bold" is kept as given; "Arial" becomes Helvetica.
        this.name = name.matches("(Helvetica|Times|Courier)(-.*)?|Symbol|ZapfDingbats") ? name : "Helvetica";
        this.fontType = 1;
        setEncoding("WinAnsiEncoding");
        // Standard fonts carry no /Widths, so AWT metrics give them.
        useAwtWidths();
    }

    /**
     * The font of a font dictionary of the document.
     */
    public PdfFont(PdfDocument document, PdfDictionary font) {
        this.document = document;
        this.dictionary = font;
        String subtype = nameOf(font.lookup("Subtype"));
        // Any other subtype, such as Type1 or MMType1, counts as 1.
        fontType = "Type0".equals(subtype) ? 0 : "Type3".equals(subtype) ? 3 : "TrueType".equals(subtype) ? 2 : 1;
        String baseFont = nameOf(font.lookup("BaseFont"));
        // Type3 fonts name themselves by /Name; String.valueOf turns a missing name into "null",
        // so name is never null for the contains and matches calls below.
        name = baseFont != null ? baseFont : String.valueOf(nameOf(font.lookup("Name")));
        PdfDictionary widthSource = font;
        if (fontType == 0) {
            PdfArray descendants = font.getAs("DescendantFonts", PdfArray.class);
            // A Type0 font takes widths and descriptor from its first descendant; without one an
            // empty dictionary makes readWidths find nothing.
            PdfObject descendant = descendants == null ? null : ShadingPattern.resolve(descendants.get(0), document);
            widthSource = descendant instanceof PdfDictionary ? (PdfDictionary) descendant : new PdfDictionary(document);
        }
        // The descriptor must be set before readWidths, which reads /MissingWidth and the style
        // flags from it.
        descriptor = widthSource.getAs("FontDescriptor", PdfDictionary.class);
        readWidths(widthSource);
        if (fontType != 0) {
            // Type0 codes have no one-byte encoding; their text comes only from /ToUnicode.
            readEncoding(font.lookup("Encoding"));
        }
        PdfDictionary cmap = font.getAs("ToUnicode", PdfDictionary.class);
        if (cmap != null && cmap.hasStream()) {
            readToUnicode(new String(cmap.getDecodedData(), StandardCharsets.ISO_8859_1));
        }
    }

    private static String nameOf(PdfObject value) {
        return value instanceof PdfName ? ((PdfName) value).getName() : null;
    }

    private static byte[] winAnsi() {
        // 224 bytes, codes 32 to 255.
        byte[] codes = new byte[224];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (byte) (32 + i);
        }
        return codes;
    }

    /**
     * Reads /Widths from /FirstChar on (scaled by /FontMatrix for Type3) or the /W array of a CID
     * font; without widths the AWT font of the mapped family gives them.
     */
    private void readWidths(PdfDictionary font) {
        PdfArray matrix = font.getAs("FontMatrix", PdfArray.class);
        // Widths are in glyph units, 1/1000 of text space except for Type3, which uses FontMatrix
        // a: 500 gives 0.5; with a = 0.01, 50 gives 0.5.
        float scale = fontType == 3 && matrix != null ? matrix.toFloatArray()[0] : 0.001f;
        PdfNumber missing = descriptor == null ? null : descriptor.getAs("MissingWidth", PdfNumber.class);
        // /MissingWidth covers codes without a width; without it they are 0 wide.
        defaultWidth = missing == null ? 0 : (float) missing.doubleValue() * scale;
        PdfArray list = font.getAs("Widths", PdfArray.class);
        if (list != null) {
            PdfNumber first = font.getAs("FirstChar", PdfNumber.class);
            float[] values = list.toFloatArray();
            for (int i = 0; i < values.length; i++) {
                // Without /FirstChar the list starts at code 0; /FirstChar 32 with [278 ...] gives
                // code 32 a width of 0.278.
                widths.put((first == null ? 0 : first.intValue()) + i, values[i] * scale);
            }
        } else if (fontType == 0) {
            PdfNumber dw = font.getAs("DW", PdfNumber.class);
            // Without /DW a CID is 1 wide, the DW default of 1000 glyph units.
            defaultWidth = dw == null ? 1 : (float) dw.doubleValue() * scale;
            PdfArray w = font.getAs("W", PdfArray.class);
            // /W mixes "c [w1 w2 ...]" and "cfirst clast w": [1 [500 600] 10 20 300] gives 1: 0.5,
            // 2: 0.6 and 10 to 20: 0.3.
            for (int i = 0; w != null && i + 1 < w.size(); ) {
                int first = ((PdfNumber) w.get(i)).intValue();
                PdfObject next = w.get(i + 1);
                if (next instanceof PdfArray) {
                    float[] values = ((PdfArray) next).toFloatArray();
                    for (int k = 0; k < values.length; k++) {
                        widths.put(first + k, values[k] * scale);
                    }
                    i += 2;
                } else {
                    float width = (float) ((PdfNumber) w.get(i + 2)).doubleValue() * scale;
                    for (int code = first; code <= ((PdfNumber) next).intValue(); code++) {
                        widths.put(code, width);
                    }
                    i += 3;
                }
            }
        } else {
            useAwtWidths();
        }
    }

    /**
     * Takes the widths from the AWT font of the mapped family: Courier is monospaced, Times
     * serif, the rest sans serif.
     */
    private void useAwtWidths() {
        String family = name.contains("Courier") ? Font.MONOSPACED : name.contains("Times") ? Font.SERIF : Font.SANS_SERIF;
        // Size 1000 matches glyph units, so bounds divided by 1000 give text space per unit size.
        metricsFont = new Font(family, (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0), 1000);
    }

    /**
     * Reads a simple font's encoding: a base encoding by name (or the font's own for symbolic
     * fonts, taken as the code's Latin-1 char) and the /Differences of an encoding dictionary.
     */
    private void readEncoding(PdfObject value) {
        PdfDictionary differences = value instanceof PdfDictionary ? (PdfDictionary) value : null;
        String base = nameOf(differences != null ? differences.lookup("BaseEncoding") : value);
        // Base encoding: the named one, else the code's Latin-1 char for a symbolic font, WinAnsi
        // for TrueType, otherwise Standard.
        setEncoding(base != null ? base : isSymbolic() ? "" : fontType == 2 ? "WinAnsiEncoding" : "StandardEncoding");
        PdfArray list = differences == null ? null : differences.getAs("Differences", PdfArray.class);
        // A number in /Differences sets the next code and each name takes one code: [39
        // /quotesingle /parenleft] sets 39 and 40.
        int code = 0;
        for (int i = 0; list != null && i < list.size(); i++) {
            PdfObject item = list.get(i);
            if (item instanceof PdfNumber) {
                code = ((PdfNumber) item).intValue();
            } else if (item instanceof PdfName && code < 256) {
                // An unknown glyph name clears the base text of the code.
                encoding[code++] = glyphText(((PdfName) item).getName());
            }
        }
    }

    /**
     * @return The text of a glyph name: a WinAnsi glyph name, "uniXXXX" or "uXXXX[XX]"; else null.
     */
    private static String glyphText(String glyph) {
        // Only uppercase hex matches, so "uni20ac" is looked up as a plain name.
        if (glyph.matches("uni[0-9A-F]{4}|u[0-9A-F]{4,6}")) {
            return new String(Character.toChars(Integer.parseInt(glyph.substring(glyph.startsWith("uni") ? 3 : 1), 16)));
        }
        return GLYPH_NAMES.get(glyph);
    }

    /**
     * Sets the base encoding: WinAnsi, MacRoman, Standard (ASCII with curly quotes); another
     * name gives each code its Latin-1 char.
     */
    private void setEncoding(String base) {
        Charset charset = base.equals("WinAnsiEncoding") ? Charset.forName("windows-1252")
                : base.equals("MacRomanEncoding") ? Charset.forName("x-MacRoman") : StandardCharsets.ISO_8859_1;
        String text = new String(winAnsi(), charset);
        // Codes below 32 keep no text.
        for (int code = 32; code < 256; code++) {
            char c = text.charAt(code - 32);
            // U+FFFD marks a byte the charset does not define; StandardEncoding keeps only ASCII
            // 32 to 126.
            encoding[code] = c == '\uFFFD' || (base.equals("StandardEncoding") && code > 126) ? null : String.valueOf(c);
        }
        if (base.equals("StandardEncoding")) {
            // StandardEncoding shows these two codes as curly quotes.
            encoding['\''] = "\u2019";
            encoding['`'] = "\u2018";
        }
    }

    /**
     * Reads the bfchar and bfrange mappings of a ToUnicode CMap.
     */
    private void readToUnicode(String cmap) {
        // The back-reference pairs each begin with the end of the same kind.
        Matcher section = Pattern.compile("begin(bfchar|bfrange)(.*?)end\\1", Pattern.DOTALL).matcher(cmap);
        while (section.find()) {
            boolean range = section.group(1).equals("bfrange");
            // A bfrange target is either one hex string or an array with one hex string per code.
            Matcher entry = Pattern.compile(range ? "<(\\w+)>\\s*<(\\w+)>\\s*(<\\w*>|\\[[^\\]]*\\])" : "<(\\w+)>\\s*(<\\w*>)")
                    .matcher(section.group(2));
            while (entry.find()) {
                int low = Integer.parseInt(entry.group(1), 16);
                // A bfchar entry is a range of one code.
                int high = range ? Integer.parseInt(entry.group(2), 16) : low;
                String target = entry.group(range ? 3 : 2);
                Matcher targets = HEX.matcher(target);
                // At most 65536 codes per range.
                for (int code = low; code <= high && code - low < 65536; code++) {
                    if (target.startsWith("[")) {
                        // Array targets go to the codes in order; codes beyond the array get no
                        // text.
                        if (targets.find()) {
                            toUnicode.put(code, utf16(targets.group(1)));
                        }
                    } else {
                        // A range <20> <22> with target <0041> gives 32 "A", 33 "B" and 34 "C".
                        String text = utf16(target.substring(1, target.length() - 1));
                        // A range counts up the last char of its target.
                        toUnicode.put(code, text.isEmpty() ? text
                                : text.substring(0, text.length() - 1) + (char) (text.charAt(text.length() - 1) + code - low));
                    }
                }
            }
        }
    }

    private static String utf16(String hex) {
        return new String(HexUtil.fromHex(hex), StandardCharsets.UTF_16BE);
    }

    /**
     * @return The text as the operand of a Tj in this font: a literal string for a simple font
     *         (with octal escapes beyond ASCII), a hex string of two-byte codes for a Type0 font.
     *         A char the font cannot show becomes '?'.
     */
    public String encode(String text) {
        StringBuilder out = new StringBuilder(fontType == 0 ? "<" : "(");
        // Walks code points, so a surrogate pair is one char.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            String c = new String(Character.toChars(text.codePointAt(i)));
            int code = codeOf(c);
            if (fontType == 0) {
                // Four hex digits per code: "A" mapped to code 0x41 gives "0041"; an unmapped char
                // is taken as its own code without /ToUnicode, else code 0.
                out.append(String.format("%04X", code < 0 ? (toUnicode.isEmpty() ? c.charAt(0) : 0) : code));
            } else {
                code = code < 0 ? '?' : code;
                // Codes outside printable ASCII become octal escapes (233 gives \351); parentheses
                // and backslash are escaped to keep the string balanced.
                out.append(code < 32 || code > 126 ? String.format("\\%03o", code) : code == '(' || code == ')' || code == '\\' ? "\\" + (char) code : String.valueOf((char) code));
            }
        }
        return out.append(fontType == 0 ? ">" : ")").toString();
    }

    /**
     * @return The code whose Unicode text is the given text, or -1.
     */
    private int codeOf(String text) {
        // HashMap order decides which code is taken when several give the same text.
        for (Map.Entry<Integer, String> entry : toUnicode.entrySet()) {
            if (entry.getValue().equals(text)) {
                return entry.getKey();
            }
        }
        // The encoding is searched only for simple fonts, in code order.
        for (int code = 0; fontType != 0 && code < 256; code++) {
            if (text.equals(encoding[code])) {
                return code;
            }
        }
        return -1;
    }

    /**
     * @return BaseFont without the subset tag ("ABCDEF+").
     */
    public String getBaseName() {
        // A subset tag is six uppercase letters and "+".
        return name.replaceFirst("^[A-Z]{6}\\+", "");
    }

    /**
     * @return BaseFont as it stands (for Type3 the /Name); the standard name for a font made by
     *         name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The decoded glyph procedure of a Type3 font's code: the /CharProcs entry of the
     *         code's glyph name in /Encoding /Differences; null when there is none.
     */
    public byte[] getCharProc(int code) {
        PdfDictionary procs = dictionary == null ? null : dictionary.getAs("CharProcs", PdfDictionary.class);
        PdfDictionary encodingDict = dictionary == null ? null : dictionary.getAs("Encoding", PdfDictionary.class);
        PdfArray differences = encodingDict == null ? null : encodingDict.getAs("Differences", PdfArray.class);
        int next = 0;
        // Walks /Differences as readEncoding does; entries that are not numbers are taken as glyph
        // names.
        for (int i = 0; procs != null && differences != null && i < differences.size(); i++) {
            PdfObject item = differences.get(i);
            if (item instanceof PdfNumber) {
                next = ((PdfNumber) item).intValue();
            } else if (next++ == code) {
                PdfDictionary proc = procs.getAs(((PdfName) item).getName(), PdfDictionary.class);
                return proc == null ? null : proc.getDecodedData();
            }
        }
        return null;
    }

    /**
     * @return 0 for Type0, 1 for Type1 (and other Type1 kinds), 2 for TrueType, 3 for Type3.
     */
    public int getFontType() {
        return fontType;
    }

    /**
     * @return A copy of the code's glyph outline in text space units per unit of font size, y
     *         downwards: from the embedded TrueType program when {@link Font#createFont} loads it
     *         (a Type0 font's code is the CID, mapped by /CIDToGIDMap to the glyph), else from the
     *         AWT font of the mapped family and style, the glyph of the code's Unicode text scaled
     *         to the code's width.
     */
    public Area getGlyphArea(int code, float width) {
        Area area = glyphAreas.get(code);
        if (area == null) {
            // Fractional metrics keep glyph advances unrounded at size 1000.
            FontRenderContext frc = new FontRenderContext(null, true, true);
            Font font = glyphFont();
            GlyphVector glyphs;
            // An embedded Type0 font is looked up by glyph id; every other case by the code's
            // text.
            if (font == embeddedFont && fontType == 0) {
                glyphs = font.createGlyphVector(frc, new int[] {glyphId(code)});
            } else {
                String text = getUnicode(code);
                // Without known text the code itself is taken as a char.
                text = text == null || text.isEmpty() ? String.valueOf((char) code) : text;
                if (font == embeddedFont && !font.canDisplay(text.codePointAt(0))) {
                    // A symbolic TrueType font maps its codes at U+F000 in its (3,0) cmap, or as
                    // they are in its (1,0) cmap.
                    text = String.valueOf((char) (font.canDisplay(0xF000 + code) ? 0xF000 + code : code));
                }
                // Several chars, such as a ligature "fi", give all their glyphs.
                glyphs = font.createGlyphVector(frc, text);
            }
            // The font is at size 1000; 0.001 brings it to text space per unit of font size.
            AffineTransform at = AffineTransform.getScaleInstance(0.001, 0.001);
            // A text of several chars (a ligature such as "fi") gives all their glyphs.
            double advance = glyphs.getGlyphPosition(glyphs.getNumGlyphs()).getX() / 1000;
            // A substitute glyph is stretched to the PDF width: width 0.5 and advance 0.6 scale x
            // by 0.833; embedded glyphs keep their own shape.
            if (font != embeddedFont && width > 0 && advance > 0) {
                at.scale(width / advance, 1);
            }
            area = new Area(at.createTransformedShape(glyphs.getOutline()));
            // Cached by code alone, so the width of the first call fixes the stretch for later
            // calls.
            glyphAreas.put(code, area);
        }
        // A clone, so callers can transform the area without touching the cache.
        return (Area) area.clone();
    }

    /**
     * @return The AWT font, at size 1000, that the glyph outlines come from.
     */
    private Font glyphFont() {
        if (glyphFont == null) {
            PdfDictionary program = descriptor == null ? null : descriptor.getAs("FontFile2", PdfDictionary.class);
            if (program != null) {
                try {
                    // Only TrueType programs (FontFile2) are loaded; FontFile and FontFile3 fonts
                    // use a substitute family.
                    embeddedFont = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(program.getDecodedData())).deriveFont(1000f);
                    glyphFont = embeddedFont;
                } catch (FontFormatException | IOException | RuntimeException e) {
                    // An unloadable program falls back to the substitute family below.
                    Logger.warn("Embedded font " + name + " cannot be loaded: " + e.getMessage());
                }
            }
            if (glyphFont == null) {
                String base = getBaseName();
                String family = base.matches(".*(Courier|Mono).*") ? Font.MONOSPACED
                        : base.matches(".*(Times|Serif|Roman|Georgia|Garamond|Symbol|Zapf).*") && !base.contains("Sans") ? Font.SERIF : Font.SANS_SERIF;
                // "Sans" in the name keeps a family sans serif even when it also matches a serif
                // pattern.
                glyphFont = new Font(family, (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0), 1000);
            }
        }
        return glyphFont;
    }

    /**
     * @return The glyph of a CID by the descendant font's /CIDToGIDMap stream (two bytes a CID);
     *         the CID itself for /Identity or none.
     */
    private int glyphId(int cid) {
        PdfArray descendants = dictionary.getAs("DescendantFonts", PdfArray.class);
        PdfObject descendant = descendants == null ? null : ShadingPattern.resolve(descendants.get(0), document);
        PdfObject map = descendant instanceof PdfDictionary ? ((PdfDictionary) descendant).lookup("CIDToGIDMap") : null;
        byte[] gids = map instanceof PdfDictionary ? ((PdfDictionary) map).getDecodedData() : null;
        // Two bytes per CID, big-endian: CID 3 reads bytes 6 and 7; a CID past the map's end is
        // its own glyph.
        return gids != null && 2 * cid + 1 < gids.length ? (gids[2 * cid] & 0xFF) << 8 | (gids[2 * cid + 1] & 0xFF) : cid;
    }

    /**
     * @return The Type3 glyph outline that {@link #setGlyphShape} stored for the code, or null.
     */
    public Shape getGlyphShape(int code) {
        return glyphShapes.get(code);
    }

    /**
     * @return Entry i (a b c d e f) of the matrix that maps glyph outlines into text space: a
     *         Type3 font's /FontMatrix; for the others [1 0 0 -1 0 0], as their outlines
     *         ({@link #getGlyphArea}) run y downwards in text space units.
     */
    public float getMatrixValue(int i) {
        PdfArray matrix = fontType == 3 ? dictionary.getAs("FontMatrix", PdfArray.class) : null;
        // The default flips y, since getGlyphArea outlines run y downwards.
        float[] values = matrix != null ? matrix.toFloatArray() : new float[] {1, 0, 0, -1, 0, 0};
        return values[i];
    }

    /**
     * @return The Unicode text of a code from /ToUnicode, else from a simple font's encoding;
     *         null when unknown.
     */
    public String getUnicode(int code) {
        String text = toUnicode.get(code);
        // The encoding covers only simple fonts and codes 0 to 255.
        if (text == null && fontType != 0 && code >= 0 && code < 256) {
            text = encoding[code];
        }
        return text;
    }

    /**
     * @return The code's advance width in text space units per unit of font size (1/1000 of the
     *         glyph width for all but Type3 fonts).
     */
    public float getWidth(int code) {
        Float width = widths.get(code);
        if (width != null) {
            return width;
        }
        String text = getUnicode(code);
        if (metricsFont != null && text != null) {
            width = (float) metricsFont.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth() / 1000;
            // Measured widths are cached, so each code is measured once.
            widths.put(code, width);
            return width;
        }
        // Codes without a width or known text fall back to the default width.
        return defaultWidth;
    }

    private int flags() {
        PdfNumber flags = descriptor == null ? null : descriptor.getAs("Flags", PdfNumber.class);
        return flags == null ? 0 : flags.intValue();
    }

    /**
     * @return True by the descriptor's ForceBold flag or a weight of 600 and more, or "Bold" in the
     *         name.
     */
    public boolean isBold() {
        PdfNumber weight = descriptor == null ? null : descriptor.getAs("FontWeight", PdfNumber.class);
        // Bit 18 is the ForceBold flag (flag 19 counted from 1).
        return (flags() & 1 << 18) != 0 || weight != null && weight.intValue() >= 600 || name.contains("Bold");
    }

    /**
     * @return True when the font descriptor holds a font program (FontFile, FontFile2, FontFile3).
     */
    public boolean isEmbedded() {
        return descriptor != null && (descriptor.contains("FontFile") || descriptor.contains("FontFile2") || descriptor.contains("FontFile3"));
    }

    /**
     * @return True by the descriptor's Italic flag or italic angle, or "Italic"/"Oblique" in the name.
     */
    public boolean isItalic() {
        PdfNumber angle = descriptor == null ? null : descriptor.getAs("ItalicAngle", PdfNumber.class);
        // Bit 6 is the Italic flag (flag 7 counted from 1).
        return (flags() & 1 << 6) != 0 || angle != null && angle.doubleValue() != 0 || name.matches(".*(Italic|Oblique).*");
    }

    /**
     * @return True by the descriptor's Symbolic flag; for a standard font, Symbol and ZapfDingbats.
     */
    public boolean isSymbolic() {
        // Bit 2 is the Symbolic flag (flag 3 counted from 1); with a descriptor the name is not
        // looked at.
        return descriptor != null ? (flags() & 1 << 2) != 0 : name.equals("Symbol") || name.equals("ZapfDingbats");
    }

    /**
     * Stores the outline a Type3 glyph procedure drew, in glyph space; an empty one is not kept,
     * so the procedure runs again (it may paint images instead).
     */
    public void setGlyphShape(int code, Shape shape) {
        // Shapes with empty bounds are not stored, so getGlyphShape gives null for them.
        if (shape != null && !shape.getBounds2D().isEmpty()) {
            glyphShapes.put(code, shape);
        }
    }
}
