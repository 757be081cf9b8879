package welroren.secsignersigg;

import java.text.ParseException;
import java.util.List;

/**
 * An element with a context-specific (or application or private) tag. Built with an element, it
 * encodes that element explicitly (in a constructed [tag]) or implicitly (the element's content
 * under [tag]); read by AsnParser, it keeps its content and the elements parsed from it.
 */
public class AsnTaggedObject extends AsnElement {

    private final AsnElement object;
    private final boolean implicit;
    private final List<AsnElement> children;

    /**
     * Tags object with the context-specific tag number tag, implicitly or explicitly.
     */
    public AsnTaggedObject(AsnElement object, int tag, boolean implicit) {
        // 0x80 is the context-specific class. An explicit tag wraps a complete encoding and so is
        // always constructed. An implicit tag keeps the element's own constructed bit: implicit
        // [1] over a SEQUENCE gives flags 0xA0, over a NULL 0x80.
        super(0x80 | (implicit ? object.tagFlags & 0x20 : 0x20), tag, null);
        this.object = object;
        this.implicit = implicit;
        this.children = null;
    }

    AsnTaggedObject(List<AsnElement> children) {
        // A parsed tag has no object, so getValueBytes and format fall back to content and
        // children.
        this.object = null;
        this.implicit = false;
        this.children = children;
    }

    public int getTagNumber() {
        return tagNumber;
    }

    /**
     * Returns the explicitly tagged element.
     *
     * @throws ParseException when the tag does not hold exactly one element
     */
    public AsnElement getObject() throws ParseException {
        if (object != null) return object;
        // An explicit tag wraps exactly one element, so zero or several children cannot be read
        // this way.
        if (children == null || children.size() != 1) {
            throw new ParseException("[" + tagNumber + "] holds no explicitly tagged element", 0);
        }
        return children.get(0);
    }

    /**
     * Reads the content as an implicitly tagged element of the universal type tag (e.g. 5 NULL, 16
     * SEQUENCE).
     */
    public AsnElement getImplicit(int tag) throws ParseException {
        if (object != null) return object;
        // The same content is parsed again as the given universal type, keeping the constructed
        // bit of the tag as read.
        return AsnParser.create(tagFlags & 0x20, tag, content, children);
    }

    @Override
    public byte[] getValueBytes() {
        if (object == null) return content;
        // Implicit tagging carries only the element's content octets; explicit tagging carries its
        // full tag, length and content.
        return implicit ? object.getValueBytes() : object.getEncoded();
    }

    /** Prints [tag], then the tagged element or elements, or a hex dump of a primitive content. */
    @Override
    public String format(String prefix, boolean CR) throws ParseException {
        String head = (CR ? prefix : "") + "[" + tagNumber + "]\n";
        if (object != null) return head + object.format(prefix, true);
        if (children != null) return head + new AsnSequence(true, children).format(prefix, true);
        StringBuffer buf = new StringBuffer(head);
        appendContent(content, buf, prefix, true);
        return buf.toString();
    }
}
