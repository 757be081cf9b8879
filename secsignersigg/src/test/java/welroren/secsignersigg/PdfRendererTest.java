/*
 * Renders one-page PDFs built by TestPdf through PdfRenderer.print into 300x300 RGB images, with a
 * 300x300 MediaBox, so the tests read page coordinates as pixels once y is flipped. assertColor
 * and dark take page coordinates and turn them into image rows, and pdf puts extra objects at
 * numbers 5 and up, which the resource dictionaries name directly. The tests cover paths,
 * clipping, shadings, patterns, forms and annotation appearances, images in several colour spaces
 * and filters, standard, embedded and Type 3 fonts, glyph lookup, text collection and the
 * continuous scrolling view. Tests that need a TrueType file skip themselves when /usr/share/fonts
 * holds none.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Draws pages of PDFs made here through {@link PdfRenderer#print} into a 300x300 image and checks
 * the pixels (page y grows upwards, image y downwards).
 */
class PdfRendererTest {

    /**
     * Standard Helvetica with WinAnsi encoding, used inline in resources or added as its own
     * object.
     */
    private static final String FONT = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>";

    @Test
    void pathsShadingFormAndAnnotation() throws Exception {
        // Red fills x 20..80, y 250..280. After the cm the clip is x 100..200, y 200..250, and the
        // shading's axis 50..150 moves with it to 100..200, red to blue. The pattern's own Matrix
        // shifts its axis 0..60 to 20..80, under a fill of y 100..140.
        String content = "1 0 0 rg 20 250 60 30 re f\n"
                + "q 1 0 0 1 50 0 cm 50 200 100 50 re W n /Sh0 sh Q\n"
                + "/Fm0 Do /Pattern cs /P0 scn 20 100 60 40 re f\n";
        // The form draws 20x20 of green at its Matrix offset, covering x and y 220..240.
        String form = "<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Matrix [1 0 0 1 220 220] /Length 24 >>\nstream\n"
                + "0 1 0 rg 0 0 20 20 re f\nendstream";
        // Object 7 uses the normal appearance, object 6, over x 200..240, y 100..140; object 8 has
        // only a down appearance for state On, and the test expects that drawn too.
        String annot = "<< /Type /Annot /Subtype /Widget /F 4 /Rect [200 100 240 140] /AP << /N 6 0 R >> >>";
        String ap = "<< /BBox [0 0 40 40] /Length 24 >>\nstream\n0 0 1 rg 0 0 40 40 re f\nendstream";
        String downAnnot = "<< /Type /Annot /Subtype /Widget /F 4 /Rect [250 40 290 80] /AS /On /AP << /D << /On 6 0 R >> >> >>";
        String shading = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [50 0 150 0]"
                + " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
        String pattern = "<< /PatternType 2 /Matrix [1 0 0 1 20 0] /Shading " + shading.replace("50 0 150 0", "0 0 60 0") + " >>";
        // Extra objects are numbered from 5: form 5, appearance 6, annotations 7 and 8.
        PdfRenderer renderer = new PdfRenderer(pdf(content, "/XObject << /Fm0 5 0 R >> /Shading << /Sh0 " + shading + " >>"
                + " /Pattern << /P0 " + pattern + " >>", "/Annots [7 0 R 8 0 R]", form, ap, annot, downAnnot));
        BufferedImage image = print(renderer, 0);
        assertColor(Color.red, image, 50, 265);
        // Below the red rectangle and left of the clip nothing is painted.
        assertColor(Color.white, image, 50, 240);
        assertColor(Color.red, image, 102, 225);
        assertColor(Color.blue, image, 198, 225);
        // Below the clip's lower edge at y 200 the shading is cut off.
        assertColor(Color.white, image, 150, 190);
        assertColor(Color.green, image, 230, 230);
        assertColor(Color.blue, image, 220, 120);
        assertColor(Color.blue, image, 270, 60);
        assertColor(Color.red, image, 22, 120);
        assertColor(Color.blue, image, 78, 120);
        // Page index 1 doesn't exist, so print returns NO_SUCH_PAGE.
        assertEquals(Printable.NO_SUCH_PAGE, renderer.print(image.createGraphics(), renderer.getPageFormat(1), 1));
    }

    @Test
    void imagesAtTheirMatrix() throws Exception {
        // A 4x4 RGB image whose left two columns are red and right two blue: byte 0 or byte 2 of
        // each pixel is 255.
        byte[] rgb = new byte[4 * 4 * 3];
        for (int i = 0; i < 16; i++) {
            rgb[3 * i + (i % 4 < 2 ? 0 : 2)] = (byte) 255;
        }
        BufferedImage jpeg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = jpeg.createGraphics();
        g.setColor(Color.green);
        g.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
        ImageIO.write(jpeg, "jpeg", jpegBytes);
        // Each 1-bit row 0x0F has four 0 bits, then four 1 bits, so in DeviceGray the left half is
        // black and the right half white.
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = 0x0F;
        }
        // Im1 fills x 20..60, y 220..260. Im2's matrix maps image (u, v) to (100 + 40v, 260 -
        // 40u), so it lands turned at x 100..140, y 220..260. Im3 covers 180..260 on both axes,
        // Im4 to Im6 are 40 wide from x 20, 100 and 180 at y 20, and Im7 is 30 square at 250, 20.
        String content = "q 40 0 0 40 20 220 cm /Im1 Do Q q 0 -40 40 0 100 260 cm /Im2 Do Q q 80 0 0 80 180 180 cm /Im3 Do Q"
                + " q 40 0 0 40 20 20 cm /Im4 Do Q q 40 0 0 40 100 20 cm /Im5 Do Q q 40 0 0 40 180 20 cm /Im6 Do Q q 30 0 0 30 250 20 cm /Im7 Do Q";
        String cmyk = "/Subtype /Image /Width 8 /Height 8 /ColorSpace /DeviceCMYK /BitsPerComponent 8 /Filter /DCTDecode";
        // Im4 indexes a two-entry RGB palette with 0 (red) and 1 (blue). Im5 holds CMYK 0, 255,
        // 255, 0; Im6 holds the inverse, which its /Decode flips back, so both must show red, and
        // Im7 carries the YCCK transform.
        PdfRenderer renderer = new PdfRenderer(pdf(content, "/XObject << /Im1 5 0 R /Im2 6 0 R /Im3 7 0 R /Im4 8 0 R /Im5 9 0 R"
                + " /Im6 10 0 R /Im7 11 0 R >>", "",
                stream("/Subtype /Image /Width 4 /Height 4 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", TestPdf.deflate(rgb)),
                stream("/Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpegBytes.toByteArray()),
                stream("/Subtype /Image /Width 8 /Height 8 /ColorSpace /DeviceGray /BitsPerComponent 1", bits),
                stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace [/Indexed /DeviceRGB 1 <FF0000 0000FF>] /BitsPerComponent 8",
                        new byte[]{0, 1}),
                stream(cmyk, cmykJpeg(0, 0, 255, 255, 0)),
                stream(cmyk + " /Decode [1 0 1 0 1 0 1 0]", cmykJpeg(0, 255, 0, 0, 255)),
                stream(cmyk, cmykJpeg(2, 76, 85, 255, 0))));
        BufferedImage image = print(renderer, 0);
        assertColor(Color.red, image, 25, 240);
        assertColor(Color.blue, image, 55, 240);
        assertColor(Color.white, image, 65, 240);
        assertColor(Color.green, image, 120, 240);
        assertColor(Color.white, image, 95, 240);
        assertColor(Color.black, image, 195, 220);
        assertColor(Color.white, image, 245, 220);
        // Below Im3's lower edge at y 180 the page stays white.
        assertColor(Color.white, image, 220, 170);
        assertColor(Color.red, image, 25, 40);
        assertColor(Color.blue, image, 55, 40);
        assertColor(Color.red, image, 120, 40);
        assertColor(Color.red, image, 200, 40);
        assertColor(Color.red, image, 265, 35);
    }

    /**
     * An 8x8 JPEG of one four-sample colour with an Adobe marker of the transform (0 CMYK, 2 YCCK),
     * as Ghostscript writes them.
     */
    private static byte[] cmykJpeg(int transform, int... cmyk) throws Exception {
        // An 8x8 raster with four samples per pixel, every pixel set to the given values.
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 8, 8, 4, null);
        for (int i = 0; i < 64; i++) {
            raster.setPixel(i % 8, i / 8, cmyk);
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(jpeg)) {
            writer.setOutput(out);
            writer.write(new IIOImage(raster, null, null));
        }
        byte[] data = jpeg.toByteArray();
        ByteArrayOutputStream marked = new ByteArrayOutputStream();
        // The segment goes right after the two-byte start-of-image marker, ahead of the encoder's
        // own segments.
        marked.write(data, 0, 2);
        // 0xFF 0xEE opens an APP14 segment; its length 14 counts the two length bytes and the
        // twelve that follow, the last of which is the transform.
        marked.writeBytes(new byte[]{-1, -18, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, (byte) transform});
        marked.write(data, 2, data.length - 2);
        return marked.toByteArray();
    }

    @Test
    void textInStandardAndEmbeddedFonts() throws Exception {
        Path ttf;
        // Comparing on !endsWith puts DejaVuSans.ttf (false) before every other file (true), so
        // min takes it when present and any .ttf otherwise; a missing directory leaves null and
        // the test is skipped.
        try (Stream<Path> files = Files.walk(Path.of("/usr/share/fonts"))) {
            ttf = files.filter(p -> p.toString().endsWith(".ttf")).min(Comparator.comparing(p -> !p.endsWith("DejaVuSans.ttf"))).orElse(null);
        } catch (Exception e) {
            ttf = null;
        }
        Assumptions.assumeTrue(ttf != null, "no TrueType font on this machine");
        String descriptor = "/FontDescriptor << /Type /FontDescriptor /Flags 32 /FontName /Embedded /FontFile2 5 0 R >>";
        // Helvetica draws at 20,200; Td 80 -100 moves to 100,100 for the simple TrueType font, and
        // Td 0 100 moves to 100,200 for the Type0 font, whose Identity-H codes take two bytes
        // each. Objects: 5 the font file, 6 Helvetica, 7 TrueType, 8 Type0.
        PdfRenderer renderer = new PdfRenderer(pdf("BT /F1 20 Tf 20 200 Td (HH) Tj /F2 20 Tf 80 -100 Td (HH) Tj"
                + " /F3 20 Tf 0 100 Td <00240024> Tj ET", "/Font << /F1 6 0 R /F2 7 0 R /F3 8 0 R >>", "",
                stream("/Filter /FlateDecode", TestPdf.deflate(Files.readAllBytes(ttf))), FONT,
                "<< /Type /Font /Subtype /TrueType /BaseFont /Embedded /FirstChar 72 /LastChar 72 /Widths [750]"
                        + " /Encoding /WinAnsiEncoding " + descriptor + " >>",
                "<< /Type /Font /Subtype /Type0 /BaseFont /Embedded /Encoding /Identity-H /DescendantFonts [<< /Type /Font"
                        + " /Subtype /CIDFontType2 /BaseFont /Embedded /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity)"
                        + " /Supplement 0 >> /DW 700 " + descriptor + " >>] >>"));
        BufferedImage image = print(renderer, 0);
        assertTrue(dark(image, 20, 200, 50, 215) > 20, "standard font text");
        assertTrue(dark(image, 100, 100, 130, 115) > 20, "embedded TrueType font text");
        assertTrue(dark(image, 100, 200, 130, 215) > 20, "embedded Type0 font text");
        // Every dark pixel must lie in one of the three boxes around the texts, each a little
        // larger than the ones checked above, so nothing is drawn elsewhere.
        assertEquals(0, dark(image, 0, 0, 300, 300) - dark(image, 18, 195, 52, 218) - dark(image, 98, 95, 132, 118)
                - dark(image, 98, 195, 132, 218));
    }

    /**
     * Stroked text has the line width of user space; a Type 3 glyph drawn again keeps the size its
     * procedure's cm gave it; a second print starts in the default state (text rendering mode 0).
     */
    @Test
    void strokedTextType3GlyphsAndTheStateOfEachPrint() throws Exception {
        // /Differences names code 97 /square, whose procedure is object 5; with FontMatrix 0.001,
        // 1000 glyph units are one text unit.
        String type3 = "<< /Type /Font /Subtype /Type3 /FontMatrix [0.001 0 0 0.001 0 0] /FontBBox [0 0 750 750]"
                + " /FirstChar 97 /LastChar 97 /Widths [1000] /Encoding << /Differences [97 /square] >> /CharProcs << /square 5 0 R >> >>";
        // The second BT keeps F1 at 40, as the font is graphics state and outlives ET, and Tr 1
        // strokes the H in blue with line width 2.
        PdfRenderer renderer = new PdfRenderer(pdf("BT /F1 40 Tf 120 200 Td (H) Tj ET 0 0 1 RG 2 w BT 20 200 Td 1 Tr (H) Tj ET"
                + " BT /F2 20 Tf 20 100 Td (aa) Tj ET", "/Font << /F1 6 0 R /F2 7 0 R >>", "",
                stream("", "750 0 0 0 750 750 d1 0.5 0 0 0.5 0 0 cm 0 0 1500 1500 re f".getBytes(StandardCharsets.US_ASCII)), FONT, type3));
        BufferedImage image = print(renderer, 0);
        assertTrue(dark(image, 120, 200, 150, 230) > 100, "filled H");
        // Only the stroked H is blue, so this counts its outline pixels over the whole image.
        long blue = IntStream.range(0, 300 * 300).map(p -> image.getRGB(p % 300, p / 300))
                .filter(rgb -> (rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 100).count();
        assertTrue(blue > 50 && blue < 2000, "stroked H: " + blue);
        // The procedure's cm halves the 1500-unit square to 750 units; at size 20 that is 750 ×
        // 0.001 × 20 = 15 pixels, so each square has 225 dark pixels. The width 1000 advances 20,
        // putting the second square at x 40, inside 40..80.
        assertEquals(15 * 15, dark(image, 20, 100, 35, 115), "first square");
        assertEquals(15 * 15, dark(image, 40, 100, 80, 130), "second square");
        // A second print of the same page must give identical pixels, so the Tr 1 of the first
        // print must not remain.
        assertArrayEquals(image.getRGB(0, 0, 300, 300, null, 0, 300), print(renderer, 0).getRGB(0, 0, 300, 300, null, 0, 300));
    }

    /**
     * A code whose /ToUnicode text has two chars (a ligature) gets the glyphs of both; a symbolic
     * TrueType font's code whose text its cmap lacks is looked up as the code itself.
     */
    @Test
    void glyphsOfLigaturesAndOfSymbolicTrueTypeCodes() throws Exception {
        Path ttf;
        // Same search as above, but here a failing walk throws instead of skipping.
        try (Stream<Path> files = Files.walk(Path.of("/usr/share/fonts"))) {
            ttf = files.filter(p -> p.toString().endsWith(".ttf")).min(Comparator.comparing(p -> !p.endsWith("DejaVuSans.ttf"))).orElse(null);
        }
        Assumptions.assumeTrue(ttf != null, "no TrueType font on this machine");
        TestPdf pdf = TestPdf.onePage("", "");
        // The ToUnicode map gives code 01 two chars (f and i), code 02 one (f), code 41 a
        // surrogate pair and code 42 the letter A.
        pdf.stream("", "4 beginbfchar <01> <00660069> <02> <0066> <41> <DBFFDFFD> <42> <0041> endbfchar".getBytes(StandardCharsets.US_ASCII));
        pdf.stream("/Filter /FlateDecode", TestPdf.deflate(Files.readAllBytes(ttf)));
        // add returns the new object's number; the ToUnicode stream is 5 and the font file 6, so
        // both fonts refer to them by number.
        int helvetica = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /ToUnicode 5 0 R >>");
        // Flags 4 sets the symbolic bit of the font descriptor.
        int symbolic = pdf.add("<< /Type /Font /Subtype /TrueType /BaseFont /S /ToUnicode 5 0 R"
                + " /FontDescriptor << /Type /FontDescriptor /Flags 4 /FontFile2 6 0 R >> >>");
        PdfDocument doc = new PdfDocument(pdf.toBytes());
        PdfFont font = new PdfFont(doc, (PdfDictionary) doc.resolve(helvetica));
        // The ligature code gets both glyphs, so its area differs from that of f alone.
        assertFalse(font.getGlyphArea(1, 0.6f).equals(font.getGlyphArea(2, 0.6f)), "fi is more than f");
        font = new PdfFont(doc, (PdfDictionary) doc.resolve(symbolic));
        // Code 41's text isn't in the cmap, so it is looked up as 0x41 itself and must match the
        // glyph that code 42 reaches through its text A.
        assertTrue(font.getGlyphArea(0x41, 0).equals(font.getGlyphArea(0x42, 0)), "code A shows the glyph A");
    }

    @Test
    void collectorGetsTextWhereTheContentPutsIt() throws Exception {
        List<String> texts = new ArrayList<>();
        List<String> chars = new ArrayList<>();
        List<Rectangle2D> boxes = new ArrayList<>();
        // cm moves the origin to 100,150. A new BT resets the text matrix, so B lands where A did;
        // C is 50 lower at 100, D at 70, T* with leading 40 puts E at 30, and F starts at 10 with
        // the -1500 adjustment moving it 1500/1000 × 20 = 30 right, to x 130.
        String content = "1 0 0 1 100 150 cm BT /F1 20 Tf (A) Tj ET BT (B) Tj ET\n"
                + "BT 0 -50 Td (C) Tj 0 -30 Td (D) Tj 40 TL T* (E) Tj ET BT 0 -140 Td [-1500 (F)] TJ ET";
        PdfRenderer renderer = new PdfRenderer(pdf(content, "/Font << /F1 " + FONT + " >>", ""));
        // Each hook calls super, so the default collecting still runs beside the recording.
        renderer.setTextCollector(0, new TextCollector() {
            @Override
            public void addText(String tj, PdfFont font) {
                super.addText(tj, font);
                texts.add(tj);
            }

            @Override
            public void addChar(Graphics2D graphics, Shape bounds, CharCode code) {
                super.addChar(graphics, bounds, code);
                chars.add(code.text);
                // The bounds are in the graphics' current space; its transform turns them into
                // image pixels, where y is 300 minus the page y.
                boxes.add(graphics.getTransform().createTransformedShape(bounds).getBounds2D());
            }
        });
        print(renderer, 0);
        assertEquals(List.of("(A)", "(B)", "(C)", "(D)", "(E)", "[-1500 (F)]"), texts);
        assertEquals(List.of("A", "B", "C", "D", "E", "F"), chars);
        double[] baselines = {150, 150, 100, 70, 30, 10};
        for (int i = 0; i < 6; i++) {
            Rectangle2D box = boxes.get(i);
            // The box's largest image y sits on the baseline, and heights near 14 at size 20 pass,
            // each within 3 pixels.
            assertEquals(i < 5 ? 100 : 130, box.getMinX(), 3, chars.get(i) + " x");
            assertEquals(300 - baselines[i], box.getMaxY(), 3, chars.get(i) + " baseline");
            assertEquals(14, box.getHeight(), 3, chars.get(i) + " height");
        }
    }

    /**
     * The continuous view lays the pages out one under another in its scroll pane; setPage of the
     * last page scrolls to the end, where the viewport is taller than that page, and it is drawn.
     */
    @Test
    void continuousViewScrollsToTheLastPage() throws Exception {
        // Three 200x200 pages filled red, green and blue; the catalog is object 1, the Pages node
        // 2, the pages 3 to 5 and their contents 6 to 8.
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>");
        for (int i = 0; i < 3; i++) {
            pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents " + (6 + i) + " 0 R >>");
        }
        for (String colour : new String[] {"1 0 0", "0 1 0", "0 0 1"}) {
            pdf.stream("", (colour + " rg 0 0 200 200 re f").getBytes(StandardCharsets.US_ASCII));
        }
        PdfRenderer renderer = new PdfRenderer(pdf.toBytes());
        JScrollPane pane = new JScrollPane(renderer);
        // The viewport ends up shorter than the laid-out pages, so there is something to scroll.
        pane.setSize(230, 300);
        // The image is as tall as the whole laid-out view, 640, so paintComponent can draw every
        // page into it.
        BufferedImage image = new BufferedImage(200, 640, BufferedImage.TYPE_INT_RGB);
        // Swing work runs on the event thread; layout comes first so the scroll range exists when
        // setPage scrolls.
        SwingUtilities.invokeAndWait(() -> {
            renderer.setContinuous(true);
            pane.doLayout();
            pane.getViewport().doLayout();
            renderer.setPage(2);
            renderer.paintComponent(image.createGraphics());
        });
        // Scrolled to the end, the bar's value is the view height minus the viewport height.
        assertEquals(640 - pane.getViewport().getHeight(), pane.getVerticalScrollBar().getValue());
        // Row 540 lies in the last page's area.
        assertEquals(Color.blue.getRGB(), image.getRGB(100, 540), "the last page");
    }

    /**
     * A new TYPE_INT_RGB image starts black, so white seen in the tests comes from print painting
     * the page.
     */
    private static BufferedImage print(PdfRenderer renderer, int page) {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        assertEquals(Printable.PAGE_EXISTS, renderer.print(g, renderer.getPageFormat(page), page));
        g.dispose();
        return image;
    }

    private static void assertColor(Color expected, BufferedImage image, int x, int pageY) {
        // Page y grows up and image y down, so the row is 300 - pageY.
        Color actual = new Color(image.getRGB(x, 300 - pageY));
        int diff = Math.abs(actual.getRed() - expected.getRed()) + Math.abs(actual.getGreen() - expected.getGreen())
                + Math.abs(actual.getBlue() - expected.getBlue());
        // Summed channel differences under 90 leave room for JPEG and antialiasing.
        assertTrue(diff < 90, "at " + x + "," + pageY + ": expected " + expected + " but was " + actual);
    }

    /** Counts the dark pixels in a box given in page coordinates. */
    private static int dark(BufferedImage image, int x0, int y0, int x1, int y1) {
        // Dark means a blue channel below 128; the page range [y0, y1) becomes image rows 300 - y1
        // up to 300 - y0.
        int count = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = 300 - y1; y < 300 - y0; y++) {
                count += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    /** A one-page PDF of 300x300 with the content, resources and page entries; more objects from 5 on. */
    private static byte[] pdf(String content, String resources, String pageEntries, String... extra) {
        // onePage takes objects 1 to 4, so the extras start at 5.
        TestPdf pdf = TestPdf.onePage("/MediaBox [0 0 300 300] /Resources << " + resources + " >> " + pageEntries, content);
        for (String object : extra) {
            pdf.add(object);
        }
        return pdf.toBytes();
    }

    /** A stream object with the dictionary entries and the data. */
    private static String stream(String entries, byte[] data) {
        // Latin-1 maps each byte to one char, so binary data passes into the String intact and
        // /Length matches its byte count.
        return "<< " + entries + " /Length " + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1)
                + "\nendstream";
    }
}
