package welroren.secsignersigg;

import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

/**
 * An XML document with its XML signatures (ds:Signature elements), read by SignatureParser.
 */
public class ParsedSignature
{
    /** The signatures in document order. */
    final List<XMLSignature> signatures;

    /** The validation context of each signature, with the key from its X509Data; it keeps the referenced data. */
    final List<DOMValidateContext> contexts;

    /**
     * The lists go together by index: contexts.get(i) validates signatures.get(i).
     */
    ParsedSignature(List<XMLSignature> signatures, List<DOMValidateContext> contexts)
    {
        this.signatures = signatures;
        this.contexts = contexts;
    }
}
