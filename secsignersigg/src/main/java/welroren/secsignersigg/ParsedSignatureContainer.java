package welroren.secsignersigg;

import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

/**
 * An XML signature (XMLDSig, enveloped or enveloping) as a signature container. It is checked
 * with javax.xml.crypto and the public key of the signer's certificate in its X509Data, or of the
 * first certificate added when it holds none. XMLDSig names no signing time, signature form or
 * policy.
 */
public class ParsedSignatureContainer extends SignatureContainer
{
    /** Validation context property of the JDK's XML signature code: the JCA provider of the signature check. */
    private static final String SIGNATURE_PROVIDER = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

    /** Finds the hash algorithm in a signature method URI, e.g. "rsa-sha256" or "sha3-256-rsa-MGF1". */
    private static final Pattern HASH = Pattern.compile("sha(3-)?(1|224|256|384|512)");

    private final ParsedSignature parsedSignature;
    private final String jcaProviderCode;
    /**
     * The order matters: the first certificate added is the signer's when the X509Data holds none.
     */
    private final List<X509CertificateData> addedCertificates = new ArrayList<>();
    /**
     * Keyed by signature index. An entry is replaced on each failed check and removed on a
     * successful one.
     */
    private final Map<Integer, String[]> failures = new HashMap<>();

    /**
     * @param parsedSignature The XML document with its signatures.
     * @param jcaProviderCode The name of the JCA provider that checks the signature value; null for
     *        the default providers.
     */
    public ParsedSignatureContainer(ParsedSignature parsedSignature, String jcaProviderCode)
    {
        this.parsedSignature = parsedSignature;
        this.jcaProviderCode = jcaProviderCode;
    }

    @Override
    public void addCertificate(X509CertificateData certificate)
    {
        addedCertificates.add(certificate);
    }

    /**
     * Checks that each KeyValue in the first signature's KeyInfo is the key of its signer certificate.
     */
    @Override
    public void checkConsistency() throws VerifierException
    {
        // Only the first signature is checked, and only against the first X509Data certificate.
        // Certificates added by addCertificate are not used here.
        XMLSignature signature = parsedSignature.signatures.get(0);
        List<X509Certificate> certificates = certificates(0);
        // A signature without KeyInfo has nothing to compare.
        for (Object info : signature.getKeyInfo() == null ? List.of() : signature.getKeyInfo().getContent())
        {
            if (info instanceof KeyValue && !certificates.isEmpty())
            {
                PublicKey key;
                try
                {
                    key = ((KeyValue) info).getPublicKey();
                }
                catch (Exception e)
                {
                    throw new VerifierException("The KeyValue of the XML signature cannot be read: " + e.getMessage());
                }
                if (!key.equals(certificates.get(0).getPublicKey()))
                    throw new VerifierException("The KeyValue of the XML signature is not the key of its certificate.");
            }
        }
    }

    /**
     * @return The certificates of the signature's X509Data, then those added by addCertificate.
     */
    @Override
    public CertificateData[] getCertificates(int index)
    {
        List<CertificateData> all = new ArrayList<>();
        for (X509Certificate certificate : certificates(index))
            all.add(toData(certificate));
        // The X509Data certificates come first, so index 0 is the signer whenever the X509Data
        // holds any.
        all.addAll(addedCertificates);
        return all.toArray(new CertificateData[0]);
    }

    /**
     * @return The signer's certificate of the signature's X509Data, else the first certificate
     *         added, whose key checks the signature; null when there is none.
     */
    @Override
    public X509CertificateData getSignerCertificate(int index)
    {
        List<X509Certificate> certificates = certificates(index);
        if (certificates.isEmpty())
            return addedCertificates.isEmpty() ? null : addedCertificates.get(0);
        return toData(certificates.get(0));
    }

    /**
     * @return True when the first signature is the document element, holding its content in a ds:Object.
     */
    @Override
    public boolean isEnveloping()
    {
        DOMValidateContext context = parsedSignature.contexts.get(0);
        // Enveloped signatures sit below the document element, so only a signature that is the
        // root itself counts as enveloping.
        return context.getNode() == context.getNode().getOwnerDocument().getDocumentElement();
    }

    /**
     * @return The data the first reference of the first signature covers, after its transforms.
     */
    @Override
    public byte[] getContent()
    {
        return getEncapsulatedContent(0);
    }

    /**
     * @return The data the first reference of the signature covers, after its transforms; null
     *         when it cannot be dereferenced.
     */
    @Override
    public byte[] getEncapsulatedContent(int index)
    {
        DOMValidateContext context = parsedSignature.contexts.get(index);
        Reference reference = firstReference(index);
        try
        {
            // validate() dereferences and digests the reference. Only after it, with reference
            // caching on the context, does getDigestInputStream return the data.
            reference.validate(context);
            return reference.getDigestInputStream().readAllBytes();
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * @return What failed in the last check of the signature; null when it did not fail.
     */
    @Override
    public String[] getFailures(int index)
    {
        return failures.get(index);
    }

    /**
     * @return Null: XMLDSig names no signature policy.
     */
    @Override
    public String getPolicyIdentifier(int index)
    {
        return null;
    }

    /**
     * @return The hash of the signature method; null when the method names none this library has.
     */
    @Override
    public Digest getSignatureAlgorithm(int index)
    {
        // find() takes the first hash named in the URI. For example "...#rsa-sha256" gives sha256
        // and "...#sha3-256-rsa-MGF1" gives sha3-256.
        Matcher matcher = HASH.matcher(parsedSignature.signatures.get(index).getSignedInfo().getSignatureMethod().getAlgorithm());
        if (!matcher.find())
            return null;
        switch (matcher.group())
        {
            case "sha1": return new Sha1Digest();
            case "sha224": return new Sha224Digest();
            case "sha256": return new Sha256Digest();
            case "sha384": return new Sha384Digest();
            case "sha512": return new Sha512Digest();
            case "sha3-224": return new Sha3_224Digest();
            case "sha3-256": return new Sha3_256Digest();
            case "sha3-384": return new Sha3_384Digest();
            default: return new Sha3_512Digest();
        }
    }

    /**
     * @return Null: XMLDSig names no signature form.
     */
    @Override
    public String getSignatureForm(int index)
    {
        return null;
    }

    @Override
    public byte[] getSignatureValue(int index)
    {
        return parsedSignature.signatures.get(index).getSignatureValue().getValue();
    }

    /**
     * @return The digest value of the signature's first reference.
     */
    @Override
    public byte[] getSignedDataDigest(int index)
    {
        // Only the first reference is reported, though validate checks all of them.
        return firstReference(index).getDigestValue();
    }

    /**
     * @return Null: XMLDSig names no signing time.
     */
    @Override
    public Date getSigningTime(int index)
    {
        return null;
    }

    /**
     * Checks the signature against the document that holds it; the content arguments are not used.
     */
    @Override
    public boolean verifyDetached(int index, byte[] content, DetachedContent detachedContent, byte[] contentDigest, X509CertificateData signerCertificate, Date validationDate, boolean qualified, List messages) throws VerifierException
    {
        // The references are resolved from the document through the validation context, so the
        // given content is not needed.
        return validate(index, messages);
    }

    @Override
    public boolean verifyEnveloping(int index, Date validationDate, CertificateChainValidator validator, boolean qualified, boolean archive, List messages) throws VerifierException
    {
        return validate(index, messages);
    }

    @Override
    public String toString()
    {
        XMLSignature signature = parsedSignature.signatures.get(0);
        return "XML signature " + signature.getSignedInfo().getSignatureMethod().getAlgorithm() + " over "
                + signature.getSignedInfo().getReferences().size() + " reference(s)";
    }

    /**
     * Checks the signature value and the digests of all references (core validation), with the
     * provider named by jcaProviderCode when given, keeps what failed and adds 4020, or 6061 (signature
     * value) and 6060 (a reference's digest) to messages.
     */
    private boolean validate(int index, List messages) throws VerifierException
    {
        XMLSignature signature = parsedSignature.signatures.get(index);
        DOMValidateContext context = parsedSignature.contexts.get(index);
        if (jcaProviderCode != null)
        {
            // A named provider that is not installed is an error, not a silent fallback to the
            // default providers.
            Provider provider = Security.getProvider(jcaProviderCode);
            if (provider == null)
                throw new VerifierException("The JCA provider " + jcaProviderCode + " is not installed.");
            context.setProperty(SIGNATURE_PROVIDER, provider);
        }
        // The key selector is replaced only when the X509Data holds no certificate. The change
        // stays on the context for later checks.
        if (certificates(index).isEmpty() && !addedCertificates.isEmpty())
            context.setKeySelector(KeySelector.singletonKeySelector(CertificateChainValidator.toX509(addedCertificates.get(0)).getPublicKey()));
        try
        {
            // Core validation stops at the first failure, so the value and each reference are
            // checked again one by one to list everything that failed.
            if (signature.validate(context))
            {
                failures.remove(index);
                messages.add(new VerificationMessage(4020));
                return true;
            }
            List<String> failed = new ArrayList<>();
            boolean valueValid = signature.getSignatureValue().validate(context);
            if (!valueValid)
            {
                failed.add("The signature value does not match the signed info.");
                messages.add(new VerificationMessage(6061));
            }
            for (Object reference : signature.getSignedInfo().getReferences())
            {
                if (!((Reference) reference).validate(context))
                    failed.add("The digest of the reference \"" + ((Reference) reference).getURI() + "\" does not match.");
            }
            // The failure list holds at most one entry for the value, so any further entry is a
            // reference. For example, a bad value plus two bad references gives 3 > 1, and 6060 is
            // added once.
            if (failed.size() > (valueValid ? 0 : 1))
                messages.add(new VerificationMessage(6060));
            failures.put(index, failed.toArray(new String[0]));
            return false;
        }
        catch (Exception e)
        {
            // Errors of key selection, dereferencing or the provider end the check instead of
            // counting as an invalid signature.
            throw new VerifierException("Cannot check the XML signature: " + e.getMessage());
        }
    }

    private Reference firstReference(int index)
    {
        // XMLDSig requires at least one Reference in SignedInfo.
        return (Reference) parsedSignature.signatures.get(index).getSignedInfo().getReferences().get(0);
    }

    private List<X509Certificate> certificates(int index)
    {
        return SignatureParser.getCertificates(parsedSignature.signatures.get(index).getKeyInfo());
    }

    private static X509CertificateData toData(X509Certificate certificate)
    {
        try
        {
            return new X509CertificateData(certificate.getEncoded());
        }
        catch (CertificateEncodingException | ParseException e)
        {
            // Wrapped unchecked, as the callers declare no such exception.
            throw new IllegalArgumentException(e);
        }
    }
}
