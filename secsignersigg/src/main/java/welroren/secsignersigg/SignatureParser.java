package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an XML document and the XML signatures it holds with javax.xml.crypto.
 */
public final class SignatureParser
{
    /** Gives the public key of the signer's certificate in the signature's X509Data. */
    private static final KeySelector X509_DATA_KEY = new KeySelector()
    {
        // Purpose and method are not looked at; the key always comes from the first certificate
        // after getCertificates has moved the signer's to the front.
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException
        {
            List<X509Certificate> certificates = getCertificates(keyInfo);
            if (certificates.isEmpty())
                throw new KeySelectorException("The signature has no certificate in its X509Data.");
            // KeySelectorResult has the single method getKey, so a method reference to
            // getPublicKey serves as the result.
            return certificates.get(0)::getPublicKey;
        }
    };

    /**
     * Only static members; no instances.
     */
    private SignatureParser()
    {
    }

    /**
     * Parses the XML document and unmarshals each ds:Signature element in it, in document order.
     *
     * @throws ParseException when the data is no XML document, holds no signature, or a signature
     *         is malformed.
     */
    public static ParsedSignature parse(byte[] data) throws ParseException
    {
        NodeList elements;
        List<XMLSignature> signatures = new ArrayList<>();
        List<DOMValidateContext> contexts = new ArrayList<>();
        try
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Needed for getElementsByTagNameNS below and for the DOM signature factory; without
            // it no ds:Signature element is found.
            builderFactory.setNamespaceAware(true);
            // Makes the parser apply the JAXP processing limits, such as those on entity
            // expansion, to the input.
            builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
            // Finds nested and sibling signatures alike, in document order; an index into the
            // result is the index the container uses.
            elements = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            for (int i = 0; i < elements.getLength(); i++)
            {
                // One context per signature, each rooted at its own ds:Signature element.
                DOMValidateContext context = new DOMValidateContext(X509_DATA_KEY, elements.item(i));
                // Lets a reference "#name" find the element whose Id, ID or id attribute is name.
                NodeList all = document.getElementsByTagName("*");
                // Runs over the whole document once per signature; the cast holds because
                // getElementsByTagName("*") returns only elements.
                for (int j = 0; j < all.getLength(); j++)
                {
                    for (String id : new String[] {"Id", "ID", "id"})
                    {
                        // getAttributeNS returns an empty string for a missing attribute, so an
                        // attribute with an empty value is not registered as an ID either.
                        if (!((Element) all.item(j)).getAttributeNS(null, id).isEmpty())
                            context.setIdAttributeNS((Element) all.item(j), null, id);
                    }
                }
                // Keeps the data each reference covers, for ParsedSignatureContainer.getContent.
                context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
                contexts.add(context);
                // Contexts and signatures are appended in step, so entry i of one belongs to entry
                // i of the other.
                signatures.add(factory.unmarshalXMLSignature(context));
            }
        }
        catch (Exception e)
        {
            // Any failure, from parsing to unmarshalling, becomes one ParseException; the error
            // offset is always 0 and points nowhere into the data.
            throw new ParseException("Cannot parse the XML signature: " + e.getMessage(), 0);
        }
        // A well-formed document with no ds:Signature element is rejected as well.
        if (signatures.isEmpty())
            throw new ParseException("The XML document holds no signature.", 0);
        return new ParsedSignature(signatures, contexts);
    }

    /**
     * @return The certificates of the X509Data elements in the key info, in document order but
     *         with the signer's first: the first that issued none of the others.
     */
    static List<X509Certificate> getCertificates(KeyInfo keyInfo)
    {
        // Empty for a null key info, and for one with no X509Data or with only non-certificate
        // X509Data entries such as subject names.
        List<X509Certificate> certificates = new ArrayList<>();
        if (keyInfo == null)
            return certificates;
        for (Object info : keyInfo.getContent())
        {
            if (!(info instanceof X509Data))
                continue;
            for (Object content : ((X509Data) info).getContent())
            {
                if (content instanceof X509Certificate)
                    certificates.add((X509Certificate) content);
            }
        }
        for (X509Certificate certificate : certificates)
        {
            // A certificate counts as the signer's when no other certificate names it as issuer:
            // for [CA, signer] the CA issued the signer and is skipped, and the signer moves to
            // index 0. A lone certificate always qualifies; if every certificate issued another,
            // the order stays as is.
            if (certificates.stream().noneMatch(c -> c != certificate && c.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())))
            {
                certificates.remove(certificate);
                certificates.add(0, certificate);
                // Leaving the loop right after the list is changed keeps the for-each from going
                // on over a modified ArrayList.
                break;
            }
        }
        return certificates;
    }
}
