/*
 * Fills the text field "name" through IncrementalUpdate and checks the PDF that results. form
 * builds a one-page document with two widget fields and an optional shared appearance, fill sets
 * the value and returns the updated bytes, and appearance decodes a field's normal appearance
 * stream. The tests require the original bytes to stay as a prefix, V and DV to be written, and
 * new appearance text at a fitted size. They also check that a stream shared with another field is
 * copied, not edited, and that a missing Rect, DA or font raises PdfException.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FormTextFieldTest {

    /**
     * Shared widget entries for both fields; each field adds its own /T name and its own Rect, DA
     * and AP text.
     */
    private static final String FIELD = "/Type /Annot /Subtype /Widget /FT /Tx /P 3 0 R";

    /** A page with the text fields "name" (object 6) and "city" (7); 5 is Helvetica, 8 an appearance stream. */
    private static TestPdf form(String name, String acroForm) {
        TestPdf pdf = TestPdf.onePage("/MediaBox [0 0 300 200] /Annots [6 0 R 7 0 R]", "");
        // Replaces object 1 so the catalog carries an AcroForm; the acroForm text goes inside that
        // dictionary, so a DA or DR given there applies to every field.
        pdf.set(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R 7 0 R] " + acroForm + " >> >>");
        // The adds run in order, so this font and the next three objects get the numbers 5 to 8
        // that /Annots, /Fields and /AP refer to.
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        pdf.add("<< " + FIELD + " /T (name) " + name + " >>");
        // The city field always has stream 8 with the text (old), so the tests can see whether it
        // stayed untouched.
        pdf.add("<< " + FIELD + " /T (city) /Rect [50 50 250 70] /AP << /N 8 0 R >> >>");
        pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 200 20]",
                "/Tx BMC BT /Helv 12 Tf 2 5 Td (old) Tj ET EMC".getBytes(StandardCharsets.US_ASCII));
        return pdf;
    }

    private static final String DR = "/DR << /Font << /Helv 5 0 R >> >>";

    private static byte[] fill(byte[] pdf, String value) throws Exception {
        IncrementalUpdate update = new IncrementalUpdate(new PdfDocument(pdf));
        // Only the field named "name" is changed; the cast assumes that field is a text field.
        for (FormField field : update.getFormFields()) {
            if (field.getName().equals("name")) {
                ((FormTextField) field).setValue(update, value);
            }
        }
        return update.toByteArray();
    }

    private static String appearance(PdfDocument doc, int field) {
        PdfDictionary ap = ((PdfDictionary) doc.resolve(field)).getAs("AP", PdfDictionary.class);
        // ISO-8859-1 maps each byte to one char, so octal escapes and non-ASCII bytes in the
        // stream show up as written.
        return new String(ap.getAs("N", PdfDictionary.class).getDecodedData(), StandardCharsets.ISO_8859_1);
    }

    /** V, DV and a new appearance stream with the encoded text at the fitted size, appended. */
    @Test
    void setValueWritesIncrementalUpdate() throws Exception {
        byte[] original = form("/Rect [50 100 250 120] /DA (/Helv 12 Tf 0 g)", DR).toBytes();
        String text = "Grüße from a line that is far too long for the field";
        byte[] filled = fill(original, text);
        // The first original.length bytes are unchanged, so the update is appended after them.
        assertArrayEquals(original, Arrays.copyOf(filled, original.length));
        PdfDocument doc = new PdfDocument(filled);
        assertFalse(doc.isRepaired());
        PdfDictionary field = (PdfDictionary) doc.resolve(6);
        assertEquals(text, field.getAs("V", PdfString.class).getText());
        assertEquals(text, field.getAs("DV", PdfString.class).getText());
        // The expected size comes from the same layout helper, capped by the 12 in DA; the text is
        // too long, so it must shrink, but not below 4.
        float size = TextLayout.fitFontSize(text, 198, true, 12);
        assertTrue(size < 12 && size > 4, "size " + size);
        String content = appearance(doc, 6);
        // ü and ß are written as the octal byte escapes \374 and \337, with the fitted size
        // inserted into the DA operators.
        assertTrue(content.contains("/Helv " + size + " Tf 0 g\n(Gr\\374\\337e from a line"), content);
        assertTrue(content.contains(") Tj"), content);
        assertTrue(appearance(doc, 7).contains("(old) Tj"));
    }

    /** A stream shared with another field is copied; only the filled field's copy changes. */
    @Test
    void sharedAppearanceGetsOwnCopy() throws Exception {
        // The name field now points its /AP /N at stream 8, the one the city field uses.
        byte[] filled = fill(form("/Rect [50 100 250 120] /DA (/Helv 12 Tf 0 g) /AP << /N 8 0 R >>", DR).toBytes(), "Bonn");
        PdfDocument doc = new PdfDocument(filled);
        PdfDictionary ap = ((PdfDictionary) doc.resolve(6)).getAs("AP", PdfDictionary.class);
        // Filling gave the name field a new stream object instead of rewriting 8.
        assertNotEquals(8, ap.get("N").getObjectNumber());
        assertTrue(appearance(doc, 6).contains("(Bonn) Tj") && !appearance(doc, 6).contains("(old)"), appearance(doc, 6));
        assertEquals(8, ((PdfDictionary) doc.resolve(7)).getAs("AP", PdfDictionary.class).get("N").getObjectNumber());
        assertTrue(appearance(doc, 7).contains("(old) Tj"));
    }

    /** No Rect, no DA (in the field or the AcroForm), no font in DR: PdfException. */
    @Test
    void missingRectDaOrFontFails() throws Exception {
        // The three inputs lack, in turn, a Rect, a DA in both the field and the AcroForm, and a
        // font in DR.
        for (byte[] pdf : new byte[][]{form("/DA (/Helv 12 Tf 0 g)", DR).toBytes(), form("/Rect [0 0 9 9]", DR).toBytes(),
                form("/Rect [0 0 9 9] /DA (/Helv 12 Tf 0 g)", "/DR << >>").toBytes()}) {
            assertThrows(PdfException.class, () -> fill(pdf, "x"));
        }
        // A DA given only in the AcroForm is used for the field, and a font size of 0 there is
        // accepted.
        assertNotNull(fill(form("/Rect [0 0 90 20]", "/DA (/Helv 0 Tf 0 g) " + DR).toBytes(), "x"));
    }
}
