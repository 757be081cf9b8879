package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PDF document read from its bytes: header, cross-reference tables and streams (following
 * /Prev), object streams, trailer, catalog and page tree. Objects are parsed when first resolved.
 * A file whose cross-reference data does not fit its objects is repaired by scanning it for
 * objects; {@link #isRepaired()} tells so. Encrypted documents are not supported.
 */
public class PdfDocument {

    /**
     * The page attributes a page inherits from its ancestors in the page tree.
     */
    private static final String[] INHERITED = {"Resources", "MediaBox", "CropBox", "Rotate"};

    final ByteArrayReader reader;
    /** Cross-reference entries by object number: {type, offset or object stream, generation or index}. */
    private final Map<Integer, long[]> xref = new HashMap<>();
    private final Map<Integer, PdfIndirect> objects = new HashMap<>();
    /** Numbers of the objects being resolved; the parser context. */
    private final Set<Integer> resolving = new HashSet<>();
    private final List<PdfPage> pages = new ArrayList<>();
    private PdfDictionary trailer;
    private PdfDictionary catalog;
    /**
     * Stays -1 when startxref could not be read, including documents read by repair.
     */
    private int startXref = -1;
    /**
     * Set once repair has run; repair runs at most once per document.
     */
    boolean repaired;

    /**
     * Reads the document's structure and page tree.
     *
     * @throws PdfException On data that is no PDF, without catalog, or encrypted
     */
    public PdfDocument(byte[] data) throws ParseException, PdfException {
        reader = new ByteArrayReader(data);
        // The header may sit anywhere in the first 1024 bytes; a later one is rejected.
        int header = reader.indexOf("%PDF-", 0);
        if (header < 0 || header > 1024) {
            throw new PdfException("No PDF header");
        }
        try {
            // The last startxref points to the newest cross-reference section, because incremental
            // updates are appended.
            int at = reader.lastIndexOf("startxref");
            reader.setPosition(at + 9);
            PdfLexer lexer = new PdfLexer(reader);
            lexer.nextToken();
            // at is checked after reading, so a missing keyword also ends up in the repair path
            // below.
            if (at < 0 || lexer.tokenType != -3) {
                throw new ParseException("No startxref", 0);
            }
            startXref = Integer.parseInt(lexer.tokenText);
            readXref(startXref);
            catalog = trailer.getAs("Root", PdfDictionary.class);
        } catch (ParseException | RuntimeException e) {
            // Any failure of the regular reading leads to repair instead of an exception.
            Logger.warn("Repairing PDF document: " + e.getMessage());
        }
        // Resolving /Root may already have repaired the document through resolve; a second repair
        // would only repeat the scan.
        if (catalog == null && !repaired) {
            repair();
        }
        if (catalog == null) {
            throw new PdfException("No document catalog found");
        }
        if (trailer.contains("Encrypt")) {
            throw new PdfException("Encrypted PDF documents are not supported");
        }
        // All pages are collected up front, each with its inherited attributes.
        addPages(catalog.getAs("Pages", PdfDictionary.class), new HashMap<>(), new HashSet<>());
    }

    /**
     * Reads the cross-reference sections from the offset on, newest first, following /Prev.
     */
    private void readXref(int offset) throws ParseException {
        Set<Integer> seen = new HashSet<>();
        // seen stops a /Prev chain that loops back to an offset already read; -1 ends the chain.
        while (offset >= 0 && seen.add(offset)) {
            PdfDictionary section = reader.matches("xref", offset) ? readXrefTable(offset) : readXrefStream(offset);
            // The first section read is the newest, so its dictionary becomes the trailer.
            if (trailer == null) {
                trailer = section;
            }
            PdfObject prev = section.get("Prev");
            offset = prev instanceof PdfNumber ? ((PdfNumber) prev).intValue() : -1;
        }
    }

    /**
     * Reads an xref table and the trailer after it; the entries of a /XRefStm stream (hybrid
     * files) come before the table's.
     */
    private PdfDictionary readXrefTable(int offset) throws ParseException {
        // Skips the keyword "xref".
        reader.setPosition(offset + 4);
        PdfLexer lexer = new PdfLexer(reader);
        Map<Integer, long[]> entries = new HashMap<>();
        // Each subsection is a first number and a count, then count entries of offset, generation
        // and n or f; "0 3" gives objects 0, 1 and 2.
        for (lexer.nextToken(); lexer.tokenType == -3 && !lexer.tokenText.equals("trailer"); lexer.nextToken()) {
            int first = Integer.parseInt(lexer.tokenText);
            lexer.nextToken();
            int count = Integer.parseInt(lexer.tokenText);
            for (int i = 0; i < count; i++) {
                lexer.nextToken();
                long position = Long.parseLong(lexer.tokenText);
                lexer.nextToken();
                long generation = Long.parseLong(lexer.tokenText);
                lexer.nextToken();
                // "n" marks an object in use at that offset (type 1); anything else is free (type
                // 0).
                entries.putIfAbsent(first + i, new long[]{"n".equals(lexer.tokenText) ? 1 : 0, position, generation});
            }
        }
        PdfObject section = PdfIndirect.parse(lexer, reader, this, false, false, false, resolving);
        if (!(section instanceof PdfDictionary)) {
            throw new ParseException("No trailer dictionary", offset);
        }
        PdfObject stream = ((PdfDictionary) section).get("XRefStm");
        if (stream instanceof PdfNumber) {
            // The /XRefStm entries go into xref first, so for the same number they take precedence
            // over this table's entries.
            readXrefStream(((PdfNumber) stream).intValue());
        }
        // putIfAbsent across sections means the newer section, read first, wins over older ones
        // reached by /Prev.
        entries.forEach(xref::putIfAbsent);
        return (PdfDictionary) section;
    }

    /**
     * Reads a cross-reference stream; its dictionary is the section's trailer.
     */
    private PdfDictionary readXrefStream(int offset) throws ParseException {
        PdfObject object = parseAt(offset);
        if (!(object instanceof PdfDictionary) || !((PdfDictionary) object).isType("XRef")) {
            throw new ParseException("No cross-reference stream", offset);
        }
        PdfDictionary section = (PdfDictionary) object;
        // W gives the byte width of each of the three fields; Index lists pairs of first number
        // and count, by default 0 up to /Size.
        int[] w = section.getAs("W", PdfArray.class).toIntArray();
        PdfArray index = section.getAs("Index", PdfArray.class);
        int[] ranges = index != null ? index.toIntArray() : new int[]{0, section.getAs("Size", PdfNumber.class).intValue()};
        byte[] data = section.getDecodedData();
        int pos = 0;
        for (int r = 0; r + 1 < ranges.length; r += 2) {
            // Entries stop where the data runs out; numbers past that end get no entry.
            for (int i = 0; i < ranges[r + 1] && pos + w[0] + w[1] + w[2] <= data.length; i++) {
                long[] entry = new long[3];
                for (int f = 0; f < 3; f++) {
                    // Without a type field every entry is of type 1.
                    entry[f] = f == 0 && w[0] == 0 ? 1 : 0;
                    // Fields are big-endian: with W [1 2 1] the bytes 01 00 2A 00 give type 1,
                    // offset 42, generation 0.
                    for (int k = 0; k < w[f]; k++) {
                        entry[f] = (entry[f] << 8) | (data[pos++] & 0xFF);
                    }
                }
                xref.putIfAbsent(ranges[r] + i, entry);
            }
        }
        return section;
    }

    /**
     * Parses the indirect object at the offset.
     */
    private PdfObject parseAt(int offset) throws ParseException {
        reader.setPosition(offset);
        return PdfIndirect.parse(new PdfLexer(reader), reader, this, true, true, false, resolving);
    }

    /**
     * Rebuilds the cross-reference data by scanning the file for "n g obj" and takes the last
     * trailer, or the last cross-reference stream, or else a dictionary of /Type /Catalog as root.
     */
    private void repair() {
        repaired = true;
        // Objects parsed at the old offsets may be wrong, so all are parsed again from the scanned
        // offsets.
        objects.clear();
        Map<Integer, Integer> offsets = new HashMap<>();
        // The lookbehind makes a match start at the whole number, so "112 0 obj" is never read as
        // object 12.
        Matcher m = Pattern.compile("(?<![0-9])(\\d+)\\s+(\\d+)\\s+obj\\b")
                .matcher(new String(reader.copy(0, reader.length()), StandardCharsets.ISO_8859_1));
        while (m.find()) {
            int number = Integer.parseInt(m.group(1));
            // A later definition of the same number overwrites an earlier one, so the newest
            // revision in the file wins.
            xref.put(number, new long[]{1, m.start(), Long.parseLong(m.group(2))});
            offsets.put(number, m.start());
        }
        List<Integer> numbers = new ArrayList<>(offsets.keySet());
        // Numbers are ordered by offset, last in the file first, so the searches below find the
        // newest objects first.
        numbers.sort(Comparator.comparing(offsets::get).reversed());
        PdfDictionary found = null;
        int at = reader.lastIndexOf("trailer");
        try {
            if (at >= 0) {
                reader.setPosition(at + 7);
                // A trailer that is no dictionary fails the cast; that is caught below and the
                // search goes on without a trailer.
                found = (PdfDictionary) PdfIndirect.parse(new PdfLexer(reader), reader, this, false, false, false, resolving);
            }
            for (int i = 0; found == null && i < numbers.size(); i++) {
                // With repaired already set, a failing resolve here cannot start another repair.
                PdfIndirect object = resolve(numbers.get(i));
                if (object instanceof PdfDictionary && ((PdfDictionary) object).isType("XRef")) {
                    found = readXrefStream(offsets.get(numbers.get(i)));
                }
            }
        } catch (ParseException | RuntimeException e) {
            Logger.warn("No trailer found: " + e.getMessage());
        }
        // An empty trailer still lets the catalog search below and later getAs calls work.
        trailer = found != null ? found : new PdfDictionary(this);
        // The first dictionary of /Type /Catalog found, newest first, becomes /Root with
        // generation 0.
        for (int i = 0; trailer.getAs("Root", PdfDictionary.class) == null && i < numbers.size(); i++) {
            PdfIndirect object = resolve(numbers.get(i));
            if (object instanceof PdfDictionary && ((PdfDictionary) object).isType("Catalog")) {
                trailer.put("Root", new PdfReference(numbers.get(i), 0));
            }
        }
        catalog = trailer.getAs("Root", PdfDictionary.class);
    }

    /**
     * Collects the pages under a node of the page tree, handing on the inheritable attributes.
     */
    private void addPages(PdfDictionary node, Map<String, PdfObject> inherited, Set<PdfDictionary> visited) {
        // visited stops cycles in /Kids and a node reached twice.
        if (node == null || !visited.add(node)) {
            return;
        }
        // A copy, so attributes of one subtree never reach its siblings.
        Map<String, PdfObject> attributes = new HashMap<>(inherited);
        for (String key : INHERITED) {
            PdfObject value = node.lookup(key);
            if (value != null) {
                attributes.put(key, value);
            }
        }
        PdfArray kids = node.getAs("Kids", PdfArray.class);
        // Any node without /Kids counts as a page, whatever its /Type.
        if (kids == null) {
            pages.add(new PdfPage(node, attributes));
            return;
        }
        for (int i = 0; i < kids.size(); i++) {
            PdfObject kid = kids.get(i);
            if (kid instanceof PdfReference) {
                kid = resolve(kid.getObjectNumber());
            }
            addPages(kid instanceof PdfDictionary ? (PdfDictionary) kid : null, attributes, visited);
        }
    }

    /**
     * @return The indirect object of that number, parsed on first use; null when the document
     *         has no such object or it cannot be read.
     */
    public PdfIndirect resolve(int number) {
        PdfIndirect object = objects.get(number);
        long[] entry = xref.get(number);
        // A number that is being resolved returns null, which ends a self-referencing chain
        // instead of recursing forever; free (type 0) and unknown numbers give null too.
        if (object != null || entry == null || entry[0] == 0 || !resolving.add(number)) {
            return object;
        }
        try {
            if (entry[0] == 2) {
                // For type 2, entry[1] is the number of the object stream; reading it stores all
                // its objects at once.
                readObjectStream((int) entry[1]);
                object = objects.get(number);
            } else {
                PdfObject parsed = parseAt((int) entry[1]);
                // The object number at the offset must match, which catches offsets that do not
                // fit the file.
                if (!(parsed instanceof PdfIndirect) || parsed.getObjectNumber() != number) {
                    throw new ParseException("Object " + number + " is not at offset " + entry[1], (int) entry[1]);
                }
                object = (PdfIndirect) parsed;
            }
        } catch (ParseException | RuntimeException e) {
            Logger.warn("Cannot read object " + number + ": " + e.getMessage());
        } finally {
            // The number is released even on failure, so a later call can try again.
            resolving.remove(number);
        }
        // Only an unreadable object at a file offset triggers repair, and only once; after it the
        // lookup is tried again against the rebuilt table.
        if (object == null && !repaired && entry[0] == 1) {
            repair();
            return resolve(number);
        }
        if (object != null) {
            // Failures are not cached, so each later call tries again.
            objects.put(number, object);
        }
        return object;
    }

    /**
     * Parses the objects of an object stream that the cross-reference data places there.
     */
    private void readObjectStream(int streamNumber) throws ParseException {
        // A stream number that does not resolve to a dictionary fails here with a runtime
        // exception, which resolve catches and logs.
        PdfDictionary stream = (PdfDictionary) resolve(streamNumber);
        ByteArrayReader data = new ByteArrayReader(stream.getDecodedData());
        int first = stream.getAs("First", PdfNumber.class).intValue();
        int count = stream.getAs("N", PdfNumber.class).intValue();
        PdfLexer lexer = new PdfLexer(data);
        // The header holds N pairs of object number and offset from /First; with /First 20 and
        // header "5 0 6 14", object 6 starts at 34.
        int[] header = new int[2 * count];
        for (int i = 0; i < header.length; i++) {
            lexer.nextToken();
            header[i] = Integer.parseInt(lexer.tokenText);
        }
        for (int i = 0; i < header.length; i += 2) {
            long[] entry = xref.get(header[i]);
            // Only objects the cross-reference data places in this stream and not yet parsed are
            // taken, so a stale copy in an older stream never replaces the current one.
            if (entry != null && entry[0] == 2 && entry[1] == streamNumber && !objects.containsKey(header[i])) {
                data.setPosition(first + header[i + 1]);
                PdfObject object = PdfIndirect.parse(new PdfLexer(data), data, this, false, false, false, resolving);
                if (object instanceof PdfIndirect) {
                    // Objects in an object stream carry no "n g obj" header, so their number comes
                    // from the stream header.
                    object.objectNumber = header[i];
                    objects.put(header[i], (PdfIndirect) object);
                }
            }
        }
    }

    public PdfDictionary getCatalog() {
        return catalog;
    }

    PdfDictionary getTrailer() {
        return trailer;
    }

    /**
     * @return The offset of the newest cross-reference section, -1 when there was none.
     */
    int getStartXref() {
        return startXref;
    }

    /**
     * @return The generation number of the object, 0 for an object the document does not have.
     */
    int getGeneration(int number) {
        long[] entry = xref.get(number);
        // Objects in object streams and free ones count as generation 0.
        return entry != null && entry[0] == 1 ? (int) entry[2] : 0;
    }

    /**
     * @return One more than the highest object number in use.
     */
    int getSize() {
        PdfNumber size = trailer.getAs("Size", PdfNumber.class);
        // The larger of /Size and the highest known number plus one: /Size 10 with object 12 known
        // gives 13.
        int max = xref.keySet().stream().max(Integer::compare).orElse(0) + 1;
        return size == null ? max : Math.max(size.intValue(), max);
    }

    /**
     * @return True when the file's cross-reference data or stream lengths did not fit and the
     *         document was read by scanning for its objects.
     */
    public boolean isRepaired() {
        return repaired;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * @return The page of the index, counted from 0; null out of range.
     */
    public PdfPage getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    /**
     * @return The parser context to hand to {@link PdfIndirect#parse}: the numbers of the
     *         objects being resolved.
     */
    public Object getParserContext() {
        // The same set the document uses, so parses started elsewhere see the objects being
        // resolved here.
        return resolving;
    }

    /**
     * @return The document-wide resources: the interactive form's /DR, or null.
     */
    public PdfDictionary getResources() {
        PdfDictionary form = catalog.getAs("AcroForm", PdfDictionary.class);
        return form == null ? null : form.getAs("DR", PdfDictionary.class);
    }

    /**
     * Drops the parsed objects and the pages' cached fonts; with {@code pagesToo} also the pages,
     * for a document that is no longer used.
     */
    public void release(boolean pagesToo) {
        // Dropped objects are parsed again by resolve when next needed; the pages keep their own
        // dictionaries.
        objects.clear();
        pages.forEach(PdfPage::releaseResources);
        if (pagesToo) {
            pages.clear();
        }
    }
}
