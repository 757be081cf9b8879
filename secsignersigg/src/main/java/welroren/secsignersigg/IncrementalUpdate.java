package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects changed and new objects of a document and writes them after the document's original
 * bytes as an incremental update: the objects, an xref section for them and a trailer whose /Prev
 * points to the document's newest xref section. The original bytes stay unchanged.
 */
public class IncrementalUpdate {

    private final PdfDocument document;
    /**
     * Keyed by object number. Ascending order lets toByteArray group consecutive numbers into xref
     * subsections. Storing again under the same number replaces the earlier object.
     */
    private final Map<Integer, PdfObject> objects = new TreeMap<>();
    /**
     * The next number for a new object. It starts at the document's size, so new objects are
     * numbered after the existing ones.
     */
    private int nextNumber;

    public IncrementalUpdate(PdfDocument document) {
        this.document = document;
        this.nextNumber = document.getSize();
    }

    public PdfDocument getDocument() {
        return document;
    }

    /**
     * @return The entry of the dictionary, a reference resolved to the object stored in this
     *         update or else in the document; null when the entry or the dictionary is missing.
     */
    public PdfObject resolve(PdfDictionary dictionary, String key) {
        // A null dictionary and a missing key both give null.
        PdfObject value = dictionary == null ? null : dictionary.get(key);
        return value instanceof PdfReference ? resolve(value.getObjectNumber()) : value;
    }

    private PdfObject resolve(int number) {
        // Objects stored in this update take precedence over the document's, so later lookups see
        // changes made here.
        PdfObject stored = objects.get(number);
        return stored != null ? stored : document.resolve(number);
    }

    /**
     * @return The resolved entry when it is of the type, else null.
     */
    public <T> T resolveAs(PdfDictionary dictionary, String key, Class<T> type) {
        PdfObject value = resolve(dictionary, key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Stores the object in the update: under its own number when it came from the document,
     * under a new number when it is new.
     */
    public PdfIndirectObject store(PdfIndirect object) {
        // Number 0 marks an object without a number yet. It takes the next free one, so each new
        // object gets its own number.
        if (object.objectNumber == 0) {
            object.objectNumber = nextNumber++;
        }
        objects.put(object.objectNumber, object);
        // Uses the document's generation for the number, the same one toByteArray writes in the
        // object header and the xref entry.
        return new PdfIndirectObject(object.objectNumber, document.getGeneration(object.objectNumber), object);
    }

    /**
     * Stores a copy of the object under a new number; with {@code compress} the data of a stream
     * is written FlateDecode-compressed.
     */
    public PdfIndirectObject addCopy(PdfObject object, boolean compress) {
        PdfIndirect copy = (PdfIndirect) object.copyObject();
        // copyObject hands back the object itself when it makes no copy. Storing that would
        // renumber one of the document's own objects.
        if (copy == object) {
            throw new IllegalArgumentException("Only dictionaries and arrays are copied");
        }
        // The decoded bytes are set again so the stream is re-encoded compressed, whatever filter
        // it had.
        if (compress && copy instanceof PdfDictionary && ((PdfDictionary) copy).hasStream()) {
            ((PdfDictionary) copy).setStreamData(((PdfDictionary) copy).getDecodedData(), true);
        }
        // Cleared so that store assigns a new number even when the source came from the document.
        // The source keeps its number.
        copy.objectNumber = 0;
        return store(copy);
    }

    /**
     * @return The catalog's interactive form dictionary, or null.
     */
    public PdfDictionary getAcroForm() {
        return resolveAs(document.getCatalog(), "AcroForm", PdfDictionary.class);
    }

    /**
     * @return The terminal fields of the interactive form: text fields as FormTextField, others
     *         as FormOtherField.
     */
    public List<FormField> getFormFields() throws ParseException {
        List<FormField> fields = new ArrayList<>();
        addFields(resolveAs(getAcroForm(), "Fields", PdfArray.class), fields);
        return fields;
    }

    private void addFields(PdfArray list, List<FormField> fields) throws ParseException {
        // A missing /Fields array gives an empty list.
        for (int i = 0; list != null && i < list.size(); i++) {
            PdfObject item = list.get(i);
            item = item instanceof PdfReference ? resolve(item.getObjectNumber()) : item;
            if (!(item instanceof PdfDictionary)) {
                continue;
            }
            PdfDictionary field = (PdfDictionary) item;
            PdfArray kids = resolveAs(field, "Kids", PdfArray.class);
            // Kids with a partial name are fields; kids without are the field's widgets.
            boolean hasFieldKids = false;
            for (int k = 0; kids != null && k < kids.size(); k++) {
                PdfObject kid = kids.get(k);
                kid = kid instanceof PdfReference ? resolve(kid.getObjectNumber()) : kid;
                hasFieldKids |= kid instanceof PdfDictionary && ((PdfDictionary) kid).contains("T");
            }
            // Recursion goes only through kids that carry /T. A field whose kids are all widgets
            // is terminal and is listed once.
            if (hasFieldKids) {
                addFields(kids, fields);
            } else {
                FormField formField = new FormOtherField(field);
                // "Tx" is the text field type. Every other type stays a FormOtherField.
                fields.add(formField.hasType("Tx") ? new FormTextField(field) : formField);
            }
        }
    }

    /**
     * @return The font of a font dictionary.
     */
    public PdfFont loadFont(PdfDictionary font) {
        return new PdfFont(document, font);
    }

    /**
     * @return The document's original bytes followed by the update.
     */
    public byte[] toByteArray() {
        ByteArrayReader original = document.reader;
        int base = original.length();
        // A newline is put first when the original does not end with one, so the first "obj"
        // header starts on its own line. The offsets below count it.
        StringBuilder out = new StringBuilder(base > 0 && original.byteAt(base - 1) == '\n' ? "" : "\n");
        Map<Integer, Integer> offsets = new TreeMap<>();
        for (Map.Entry<Integer, PdfObject> entry : objects.entrySet()) {
            int number = entry.getKey();
            // Byte offsets in the whole output equal base plus the characters so far, because the
            // text is encoded as ISO-8859-1, one byte per character.
            offsets.put(number, base + out.length());
            out.append(number).append(' ').append(document.getGeneration(number)).append(" obj\n");
            entry.getValue().write(out);
            out.append("\nendobj\n");
        }
        // The startxref value written at the end points here, at the "xref" keyword.
        int xref = base + out.length();
        out.append("xref\n");
        List<Integer> numbers = new ArrayList<>(offsets.keySet());
        // Example: numbers 3, 4, 5 and 9 give the subsections "3 3" and "9 1".
        for (int i = 0, j; i < numbers.size(); i = j) {
            // A subsection for each run of consecutive numbers.
            for (j = i + 1; j < numbers.size() && numbers.get(j) == numbers.get(j - 1) + 1; j++) {
            }
            out.append(numbers.get(i)).append(' ').append(j - i).append('\n');
            for (int k = i; k < j; k++) {
                // Each entry is 20 bytes: a 10-digit offset, a 5-digit generation, "n" and CR LF.
                // Offset 1234 with generation 0 gives "0000001234 00000 n".
                out.append(String.format("%010d %05d n\r\n", offsets.get(numbers.get(k)), document.getGeneration(numbers.get(k))));
            }
        }
        PdfDictionary trailer = new PdfDictionary(document);
        for (String key : new String[]{"Root", "Info", "ID"}) {
            trailer.put(key, document.getTrailer().get(key));
        }
        // nextNumber is one above the highest number assigned, so /Size also covers the new
        // objects.
        trailer.put("Size", new PdfNumber(nextNumber));
        // /Prev chains this section to the document's newest xref. A negative startxref leaves
        // /Prev out.
        if (document.getStartXref() >= 0) {
            trailer.put("Prev", new PdfNumber(document.getStartXref()));
        }
        out.append("trailer\n");
        trailer.write(out);
        out.append("\nstartxref\n").append(xref).append("\n%%EOF\n");
        ByteArrayOutputStream result = new ByteArrayOutputStream(base + out.length());
        result.writeBytes(original.copy(0, base));
        // Must use the same one-byte encoding that the offsets above assume.
        result.writeBytes(out.toString().getBytes(StandardCharsets.ISO_8859_1));
        return result.toByteArray();
    }
}
