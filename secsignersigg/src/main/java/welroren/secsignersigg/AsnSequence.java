package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ASN.1 SEQUENCE or SET and its elements.
 */
public class AsnSequence extends AsnElement {

    private final List<AsnElement> elements;

    /**
     * Creates an empty SEQUENCE (sequence true) or SET (false) to add elements to.
     */
    public AsnSequence(boolean sequence) {
        this(sequence, new ArrayList<AsnElement>());
    }

    AsnSequence(boolean sequence, List<AsnElement> elements) {
        // 0x20 marks the encoding as constructed; universal tag 16 is SEQUENCE and 17 is SET.
        super(0x20, sequence ? 16 : 17, null);
        this.elements = elements;
    }

    /** Appends e; the sequence is encoded anew from then on. */
    public void add(AsnElement e) {
        elements.add(e);
        // getValueBytes returns content whenever it is non-null, so content is cleared here to
        // make the next encoding include the added element.
        setContent(null);
    }

    public AsnElement get(int i) {
        return elements.get(i);
    }

    public int size() {
        return elements.size();
    }

    /** Returns the content octets: the encodings of the elements. */
    @Override
    public byte[] getValueBytes() {
        // Content read by the parser takes precedence over the element list until add clears it.
        if (content != null) return content;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (AsnElement e : elements) bos.writeBytes(e.getEncoded());
        return bos.toByteArray();
    }

    /** Prints the elements one per line between braces, indented by four spaces. */
    @Override
    public String format(String prefix, boolean CR) throws ParseException {
        StringBuilder buf = new StringBuilder(CR ? prefix : "").append("{\n");
        // Each element starts on its own line with the prefix extended by four spaces, so nesting
        // indents one more level per depth.
        for (AsnElement e : elements) buf.append(e.format(prefix + "    ", true)).append('\n');
        return buf.append(prefix).append('}').toString();
    }
}
