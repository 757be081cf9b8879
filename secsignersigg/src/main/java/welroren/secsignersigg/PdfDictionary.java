package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * A PDF dictionary, and a stream when it carries stream data. Keys are names without the slash.
 * {@code get} returns an entry as it stands, {@code lookup} follows a reference through the
 * document.
 */
public class PdfDictionary extends PdfIndirect {

    /**
     * Key order is kept by the default LinkedHashMap; getKeys, copy and write all follow it.
     */
    final Map<String, PdfObject> entries;
    final PdfDocument document;
    private byte[] rawData;

    public PdfDictionary(PdfDocument document) {
        this(document, new LinkedHashMap<>());
    }

    PdfDictionary(PdfDocument document, Map<String, PdfObject> entries) {
        this.document = document;
        this.entries = entries;
    }

    /**
     * @return The entry after following references, when it is of the type; null otherwise.
     */
    public <T> T getAs(String key, Class<T> type) {
        PdfObject value = lookup(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    public boolean containsKey(String key) {
        return contains(key);
    }

    public boolean hasKey(String key) {
        return contains(key);
    }

    /**
     * @return A direct copy: same entries (nested direct dictionaries and arrays copied, references
     *         kept) and the same stream data, with no object number.
     */
    public PdfDictionary copy() {
        PdfDictionary copy = new PdfDictionary(document);
        for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
            copy.entries.put(entry.getKey(), entry.getValue().copyObject());
        }
        // The stream bytes are shared, not copied; setStreamData and setRawData replace the array
        // rather than change it, so neither side alters the other through them.
        copy.rawData = rawData;
        return copy;
    }

    @Override
    PdfObject copyObject() {
        return copy();
    }

    /**
     * @return The entry as it stands (a reference stays a reference), or null.
     */
    public PdfObject get(String key) {
        return entries.get(key);
    }

    /**
     * @return The entry, a reference resolved through the document; null when missing.
     */
    public PdfObject lookup(String key) {
        PdfObject value = entries.get(key);
        if (value instanceof PdfReference) {
            // Without a document a reference cannot be followed and reads as missing.
            return document == null ? null : document.resolve(value.getObjectNumber());
        }
        return value;
    }

    /**
     * @return The stream data with all its filters undone (DCT, JPX and JBIG2 data stay encoded),
     *         or null when this is no stream.
     */
    public byte[] getDecodedData() {
        if (rawData == null) {
            return null;
        }
        byte[] data = rawData;
        // Filter and DecodeParms are looked up, so either may be an indirect object.
        PdfObject filters = lookup("Filter");
        PdfObject parms = lookup("DecodeParms");
        if (filters instanceof PdfName) {
            // A single filter takes DecodeParms as one dictionary.
            return StreamFilters.decode(data, ((PdfName) filters).getName(), resolveDictionary(parms));
        }
        if (filters instanceof PdfArray) {
            PdfArray list = (PdfArray) filters;
            for (int i = 0; i < list.size(); i++) {
                // With a filter array, only a DecodeParms array is paired with it, entry by entry
                // at the same index; any other DecodeParms gives every filter no parameters.
                PdfObject parm = parms instanceof PdfArray ? ((PdfArray) parms).get(i) : null;
                data = StreamFilters.decode(data, list.get(i).toString(), resolveDictionary(parm));
            }
        }
        // With no /Filter, or one that is neither name nor array, the stored bytes come back
        // unchanged.
        return data;
    }

    private PdfDictionary resolveDictionary(PdfObject value) {
        if (value instanceof PdfReference && document != null) {
            value = document.resolve(value.getObjectNumber());
        }
        return value instanceof PdfDictionary ? (PdfDictionary) value : null;
    }

    /**
     * @return The keys in the order they were read or put.
     */
    public List<String> getKeys() {
        // A copy, so entries can be put or removed while a caller walks the keys.
        return new ArrayList<>(entries.keySet());
    }

    /**
     * @return The stream data as stored in the file, still filtered; null when this is no stream.
     */
    public byte[] getRawData() {
        return rawData;
    }

    /**
     * @return The decoded stream data, as {@link #getDecodedData()}.
     */
    public byte[] getStreamData() {
        return getDecodedData();
    }

    /**
     * @return The number of stored stream bytes; 0 when this is no stream.
     */
    public int getStreamLength() {
        return rawData == null ? 0 : rawData.length;
    }

    public boolean hasStream() {
        return rawData != null;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * @return True when /Subtype is the name given (without slash).
     */
    public boolean isSubtype(String subtype) {
        PdfObject value = lookup("Subtype");
        return value instanceof PdfName && ((PdfName) value).nameEquals(subtype);
    }

    /**
     * @return True when /Type is the name given (without slash).
     */
    public boolean isType(String type) {
        PdfObject value = lookup("Type");
        return value instanceof PdfName && ((PdfName) value).nameEquals(type);
    }

    /**
     * @return The keys as {@link #getKeys()}; puts while iterating do not disturb it.
     */
    public Iterator<String> keys() {
        return getKeys().iterator();
    }

    /**
     * Sets an entry; a null value removes it.
     */
    public void put(String key, PdfObject value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    /**
     * Makes this a stream holding the given (decoded) data: FlateDecode-compressed when
     * {@code compress} is set, else unfiltered. /Length is written with the dictionary.
     */
    public void setStreamData(byte[] data, boolean compress) {
        // Old DecodeParms belonged to the old filter; the new data is either plain Flate or
        // unfiltered, so any parameters would decode it wrongly.
        entries.remove("DecodeParms");
        if (compress) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the deflater in try-with-resources finishes the compressed stream before
            // toByteArray reads it; reading earlier would give truncated data.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
                deflater.write(data);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            rawData = out.toByteArray();
            entries.put("Filter", new PdfName("FlateDecode"));
        } else {
            // The array is kept as given, so the caller must not change it afterwards.
            rawData = data;
            entries.remove("Filter");
        }
    }

    void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public int size() {
        return entries.size();
    }

    @Override
    void write(StringBuilder out) {
        if (rawData != null) {
            // /Length is set from the actual byte count on every write, replacing a stale or
            // indirect value; when the key is new it goes last in key order.
            entries.put("Length", new PdfNumber(rawData.length));
        }
        // The first entry opens with "<<" and later ones follow a space, e.g. "<</Type /Page
        // /Count 3>>".
        String separator = "<<";
        for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
            out.append(separator);
            separator = " ";
            new PdfName(entry.getKey()).write(out);
            out.append(' ');
            entry.getValue().write(out);
        }
        // An empty dictionary never enters the loop, so it is written whole as "<<>>".
        out.append(entries.isEmpty() ? "<<>>" : ">>");
        if (rawData != null) {
            // ISO-8859-1 maps each byte to one char from 0 to 255, so the stream bytes survive if
            // the text is written back as ISO-8859-1.
            out.append("\nstream\n").append(new String(rawData, StandardCharsets.ISO_8859_1)).append("\nendstream");
        }
    }
}
