package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of a document with the attributes it inherits from the page tree: its visible box (crop
 * box, else media box, else US Letter), rotation, resources, content and annotations.
 */
public class PdfPage {

    private final PdfDictionary dictionary;
    private final PdfRectangle box;
    private final int rotation;
    private final PdfDictionary resources;
    private Map<String, PdfDictionary> fonts;

    /**
     * attributes holds the page tree entries this page inherits. dictionary is the page object
     * itself and supplies the document for resolving references.
     */
    PdfPage(PdfDictionary dictionary, Map<String, PdfObject> attributes) {
        this.dictionary = dictionary;
        // A present CropBox key wins even when its value is not an array; the US Letter default
        // below is then used instead of MediaBox.
        PdfObject box = attributes.containsKey("CropBox") ? attributes.get("CropBox") : attributes.get("MediaBox");
        // 612 x 792 points is 8.5 x 11 inches at 72 points per inch.
        this.box = box instanceof PdfArray ? PdfRectangle.fromArray((PdfArray) box) : new PdfRectangle(0, 0, 612, 792);
        PdfObject rotate = attributes.get("Rotate");
        // Normalizes to 0, 90, 180 or 270. -90 gives 270 and 450 gives 90. Values that are not
        // multiples of 90 round toward zero, so 45 gives 0 and 135 gives 90.
        this.rotation = rotate instanceof PdfNumber ? ((((PdfNumber) rotate).intValue() / 90) % 4 + 4) % 4 * 90 : 0;
        PdfObject resources = attributes.get("Resources");
        // An empty dictionary keeps getResources non-null for callers.
        this.resources = resources instanceof PdfDictionary ? (PdfDictionary) resources : new PdfDictionary(dictionary.document);
    }

    /**
     * @return The annotation dictionaries of /Annots.
     */
    public Iterator<PdfDictionary> annotations() {
        List<PdfDictionary> annotations = new ArrayList<>();
        PdfArray annots = dictionary.getAs("Annots", PdfArray.class);
        // Entries that neither are dictionaries nor resolve to one are skipped.
        for (int i = 0; annots != null && i < annots.size(); i++) {
            PdfObject annot = annots.get(i);
            if (annot instanceof PdfReference) {
                annot = dictionary.document.resolve(annot.getObjectNumber());
            }
            if (annot instanceof PdfDictionary) {
                annotations.add((PdfDictionary) annot);
            }
        }
        return annotations.iterator();
    }

    public boolean hasAnnotations() {
        return annotations().hasNext();
    }

    /**
     * @return The fonts of the page's resources by resource name; read by {@link #parseFonts()}
     *         when not yet done.
     */
    public Iterator<Map.Entry<String, PdfDictionary>> fontEntries() {
        if (fonts == null) {
            parseFonts();
        }
        return fonts.entrySet().iterator();
    }

    /**
     * Reads the font dictionaries of the page's resources.
     */
    public void parseFonts() {
        // The map is always rebuilt, discarding an earlier read. Keys keep the order in which the
        // font resource dictionary lists them.
        fonts = new LinkedHashMap<>();
        PdfDictionary fontResources = resources.getAs("Font", PdfDictionary.class);
        if (fontResources != null) {
            for (String key : fontResources.getKeys()) {
                PdfDictionary font = fontResources.getAs(key, PdfDictionary.class);
                if (font != null) {
                    fonts.put(key, font);
                }
            }
        }
    }

    /**
     * Drops the fonts read by {@link #parseFonts()}.
     */
    public void releaseResources() {
        // The next fontEntries call reads the fonts again.
        fonts = null;
    }

    /**
     * @return The y of the lower edge of the page's box in user space.
     */
    public float getBottomOffset() {
        return box.y;
    }

    /**
     * @return The decoded content: the stream of /Contents, or its streams joined by line ends;
     *         null when the page has none.
     */
    public byte[] getContent() {
        PdfObject contents = dictionary.lookup("Contents");
        if (contents instanceof PdfDictionary) {
            return ((PdfDictionary) contents).getDecodedData();
        }
        if (!(contents instanceof PdfArray)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfArray streams = (PdfArray) contents;
        for (int i = 0; i < streams.size(); i++) {
            PdfObject stream = streams.get(i);
            if (stream instanceof PdfReference) {
                stream = dictionary.document.resolve(stream.getObjectNumber());
            }
            // Array entries that do not resolve to a stream dictionary, or that decode to null,
            // are skipped.
            byte[] data = stream instanceof PdfDictionary ? ((PdfDictionary) stream).getDecodedData() : null;
            if (data != null) {
                out.write(data, 0, data.length);
                // A line end follows every stream, the last one included. An operator at the end
                // of one stream and one at the start of the next therefore stay separate tokens.
                out.write('\n');
            }
        }
        return out.toByteArray();
    }

    /**
     * @return The width as shown: the height of the box for a page turned by 90 or 270 degrees.
     */
    public float getDisplayWidth() {
        // For example, a 612 x 792 box turned by 90 shows 792 wide and 612 high.
        return rotation % 180 == 0 ? box.width : box.height;
    }

    /**
     * @return The height as shown: the width of the box for a page turned by 90 or 270 degrees.
     */
    public float getDisplayHeight() {
        return rotation % 180 == 0 ? box.height : box.width;
    }

    public float getWidth() {
        return box.width;
    }

    public float getHeight() {
        return box.height;
    }

    /**
     * @return The x of the lower left corner of the page's box.
     */
    public float getOriginX() {
        return box.x;
    }

    /**
     * @return The y of the lower left corner of the page's box.
     */
    public float getOriginY() {
        return box.y;
    }

    /**
     * @return The resources, inherited from the page tree when the page has none.
     */
    public PdfDictionary getResources() {
        return resources;
    }

    /**
     * @return The clockwise rotation: 0, 90, 180 or 270.
     */
    public int getRotation() {
        return rotation;
    }
}
