package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1InputStream;

/**
 * A signed PDF document. Each signature field's value is a signature dictionary whose /Contents
 * holds a CMS signature over the bytes its /ByteRange names; the CMS accessors answer through a
 * CmsSignatureContainer made from /Contents. The index selects a signature in the order of the
 * form's fields.
 */
public class PdfSignatureContainer extends SignatureContainer
{
    /** The SubFilter of a document time stamp. */
    static final String DOCUMENT_TIMESTAMP = "ETSI.RFC3161";

    /** A PDF date: year, month, day, hour, minute, second, then the offset's sign, hours and minutes. */
    private static final Pattern PDF_DATE = Pattern.compile("(?:D:)?(\\d{4})(\\d\\d)?(\\d\\d)?(\\d\\d)?(\\d\\d)?(\\d\\d)?(?:([+-])(\\d\\d)'?(\\d\\d)?)?");

    /** The bytes of the PDF file. */
    final byte[] data;

    /** The parsed document. */
    final PdfDocument document;

    private final List<PdfSignature> dictionaries;
    private final List<CmsSignatureContainer> signatures = new ArrayList<>();

    /**
     * Reads the document and the CMS signature of each signature dictionary in it.
     *
     * @throws PdfException when the data is no PDF document or holds no signature.
     */
    public PdfSignatureContainer(byte[] data) throws ParseException, PdfException
    {
        // This reads only the signatures that are not document time stamps. The package
        // constructor accepts a document with none, so the "no signature" rule holds only here.
        this(data, false);
        if (dictionaries.isEmpty())
            throw new PdfException("The PDF document holds no signature.");
    }

    /**
     * Reads the document and, with timestamps true, its document time stamps, else its other
     * signatures.
     */
    PdfSignatureContainer(byte[] data, boolean timestamps) throws ParseException, PdfException
    {
        this.data = data;
        document = new PdfDocument(data);
        // The list follows the form's field tree, depth first with a parent before its /Kids. An
        // index means the same signature in this list and in signatures.
        dictionaries = getSignatureDictionaries(document, timestamps);
        for (PdfSignature dictionary : dictionaries)
        {
            PdfString contents = dictionary.getAs("Contents", PdfString.class);
            if (contents == null)
                throw new PdfException("A signature dictionary has no /Contents.");
            // The ASN.1 object is cut out of the zero-padded /Contents. Data that does not parse
            // ends the whole read with a ParseException.
            signatures.add(new CmsSignatureContainer(withoutPadding(contents.getBytes())));
        }
    }

    /**
     * @return True when the data is a PDF document with a signature that is no document time stamp.
     */
    static boolean hasSignatures(byte[] data)
    {
        try
        {
            // Any failure to parse, including data that is no PDF, counts as no signature.
            return !getSignatureDictionaries(new PdfDocument(data), false).isEmpty();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * @return The signature dictionary of the signature.
     */
    public PdfSignature getSignatureDictionary(int index)
    {
        return dictionaries.get(index);
    }

    @Override
    public void addCertificate(X509CertificateData certificate)
    {
        for (CmsSignatureContainer signature : signatures)
            signature.addCertificate(certificate);
    }

    /**
     * Checks each signature's CMS and that its /ByteRange lies inside the file.
     */
    @Override
    public void checkConsistency() throws VerifierException
    {
        for (int i = 0; i < signatures.size(); i++)
        {
            try
            {
                // This is called only for its /ByteRange bounds check; the bytes are dropped.
                getEncapsulatedContent(i);
            }
            catch (IllegalArgumentException e)
            {
                throw new VerifierException(e.getMessage());
            }
            signatures.get(i).checkConsistency();
        }
    }

    @Override
    public CertificateData[] getCertificates(int index) throws ParseException
    {
        // Each CmsSignatureContainer here holds exactly one signature, so its index is always 0.
        return signatures.get(index).getCertificates(0);
    }

    /**
     * @return The whole PDF file, which holds the signed content.
     */
    @Override
    public byte[] getContent()
    {
        return data;
    }

    /**
     * @return The bytes the signature's /ByteRange covers.
     * @throws IllegalArgumentException when the /ByteRange reaches past the file.
     */
    @Override
    public byte[] getEncapsulatedContent(int index)
    {
        int[] range = getByteRange(index);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An odd last /ByteRange value has no partner and is skipped. With no /ByteRange the
        // result is empty.
        for (int i = 0; i + 1 < range.length; i += 2)
        {
            if (range[i] < 0 || range[i + 1] < 0 || range[i] + range[i + 1] > data.length)
                throw new IllegalArgumentException("The /ByteRange of the signature reaches past the file.");
            out.write(data, range[i], range[i + 1]);
        }
        return out.toByteArray();
    }

    /**
     * @return The defects of the signature's CMS and, when its /ByteRange does not cover the whole
     *         file but /Contents (e.g. a revision was added after signing), a text saying so.
     */
    @Override
    public String[] getFailures(int index)
    {
        List<String> failures = new ArrayList<>();
        String[] cmsFailures = signatures.get(index).getFailures(0);
        if (cmsFailures != null)
            failures.addAll(Arrays.asList(cmsFailures));
        int[] range = getByteRange(index);
        // This assumes a hex string: two digits per byte plus '<' and '>'. For example, 8192 bytes
        // give 16386 characters. /Contents is present because the constructor rejects a dictionary
        // without it.
        int contentsLength = 2 * dictionaries.get(index).getAs("Contents", PdfString.class).getBytes().length + 2;
        // For example, a 100000-byte file with '<' at offset 1000 and 8192 bytes of /Contents must
        // have [0, 1000, 17386, 82614]. The order of the tests keeps both byte reads inside data,
        // and the long cast keeps the sum from wrapping.
        boolean coversAllButContents = range.length == 4 && range[0] == 0 && range[1] >= 0 && range[3] >= 0
                && (long) range[2] + range[3] == data.length && range[2] - range[1] == contentsLength
                && data[range[1]] == '<' && data[range[2] - 1] == '>';
        if (!coversAllButContents)
            failures.add("The /ByteRange " + Arrays.toString(range) + " does not cover the whole file of " + data.length
                    + " bytes but the signature's /Contents: the document was changed or extended after signing.");
        // This returns null, not an empty array, when there is nothing to report.
        return failures.isEmpty() ? null : failures.toArray(new String[0]);
    }

    @Override
    public String getPolicyIdentifier(int index)
    {
        return fromCms(index, cms -> cms.getPolicyIdentifier(0));
    }

    @Override
    public Digest getSignatureAlgorithm(int index) throws UnsupportedAlgorithmException
    {
        return signatures.get(index).getSignatureAlgorithm(0);
    }

    @Override
    public String getSignatureForm(int index)
    {
        return fromCms(index, cms -> cms.getSignatureForm(0));
    }

    @Override
    public byte[] getSignatureValue(int index)
    {
        return signatures.get(index).getSignatureValue(0);
    }

    @Override
    public byte[] getSignedDataDigest(int index) throws ParseException
    {
        return signatures.get(index).getSignedDataDigest(0);
    }

    @Override
    public X509CertificateData getSignerCertificate(int index) throws ParseException
    {
        // An index past the last signature yields null instead of an exception, as fromCms does.
        return index < signatures.size() ? signatures.get(index).getSignerCertificate(0) : null;
    }

    /**
     * @return The signing time of the signature's CMS, or else the /M of its signature dictionary
     *         (D:YYYYMMDDHHmmSSOHH'mm', UTC when it names no offset), or null.
     */
    @Override
    public Date getSigningTime(int index)
    {
        Date time = fromCms(index, cms -> cms.getSigningTime(0));
        // /M is read only when the CMS carries no signing time.
        String m = time != null || index >= dictionaries.size() ? null : dictionaries.get(index).getString("M", "ISO-8859-1");
        Matcher date = PDF_DATE.matcher(m == null ? "" : m);
        // lookingAt matches a prefix, so trailing text such as a 'Z' is ignored and the time is
        // taken as UTC. An empty string never matches, which returns the CMS time or null.
        if (!date.lookingAt())
            return time;
        int[] v = new int[9];
        for (int i = 0; i < v.length; i++)
        {
            // Group 7 is the offset's sign, not a number. Groups that are missing leave 0.
            if (i != 6 && date.group(i + 1) != null)
                v[i] = Integer.parseInt(date.group(i + 1));
        }
        // The sign goes to both hours and minutes, since ZoneOffset wants them of one sign. For
        // example, -05'30 gives ofHoursMinutes(-5, -30).
        int sign = "-".equals(date.group(7)) ? -1 : 1;
        try
        {
            // A missing month or day (0) becomes 1. Out-of-range fields, such as month 13, hour 24
            // or an offset beyond 18 hours, throw and yield null.
            return Date.from(OffsetDateTime.of(v[0], Math.max(v[1], 1), Math.max(v[2], 1), v[3], v[4], v[5], 0, ZoneOffset.ofHoursMinutes(sign * v[7], sign * v[8])).toInstant());
        }
        catch (DateTimeException e)
        {
            return null;
        }
    }

    /**
     * @return The /Reason of the signature dictionary, or null.
     */
    @Override
    public String getSigningReason(int index)
    {
        return index < dictionaries.size() ? dictionaries.get(index).getString("Reason", "ISO-8859-1") : null;
    }

    /**
     * @return The /Location of the signature dictionary, or null.
     */
    @Override
    public String getSigningLocation(int index)
    {
        return index < dictionaries.size() ? dictionaries.get(index).getString("Location", "ISO-8859-1") : null;
    }

    @Override
    public String getIntegrityStatus(int index)
    {
        return fromCms(index, cms -> cms.getIntegrityStatus(0));
    }

    @Override
    public TimestampToken[] getSignatureTimestamps(int index)
    {
        return fromCms(index, cms -> cms.getSignatureTimestamps(0));
    }

    @Override
    public TimestampToken[] getContentTimestamps(int index)
    {
        return fromCms(index, cms -> cms.getContentTimestamps(0));
    }

    @Override
    public TimestampToken[] getArchiveTimestampsV3(int index)
    {
        return fromCms(index, cms -> cms.getArchiveTimestampsV3(0));
    }

    @Override
    public boolean isAtsHashIndexValid(int index, int tsIndex)
    {
        return signatures.get(index).isAtsHashIndexValid(0, tsIndex);
    }

    /**
     * @return The data the archive time stamp covers, over the bytes of the signature's /ByteRange.
     */
    @Override
    public byte[] getArchiveTimestampV3Data(int tsIndex, byte[] signedContent, int index)
    {
        // The covered bytes always come from the /ByteRange.
        return signatures.get(index).getArchiveTimestampV3Data(tsIndex, getEncapsulatedContent(index), 0);
    }

    @Override
    public AttributeCertificate[] getAttributeCertificates(X509CertificateData signerCertificate, int index)
    {
        return signatures.get(index).getAttributeCertificates(signerCertificate, 0);
    }

    /**
     * @return The OCSP response for the certificate in the signature's CMS, or else the first one
     *         with a single response for it among the streams of /OCSPs in the document's /DSS
     *         (the catalog's Document Security Store); or null.
     */
    @Override
    public byte[] getEmbeddedOcspResponse(byte[] certificate, int index)
    {
        byte[] response = signatures.get(index).getEmbeddedOcspResponse(certificate, 0);
        PdfDictionary dss = document.getCatalog().getAs("DSS", PdfDictionary.class);
        PdfArray ocsps = dss == null ? null : dss.getAs("OCSPs", PdfArray.class);
        // The CMS response wins; the /DSS is searched only without it, and only up to its first
        // match.
        for (int i = 0; response == null && ocsps != null && i < ocsps.size(); i++)
        {
            try
            {
                // An entry that cannot be resolved, decoded or parsed is logged and skipped, so
                // the search goes on.
                byte[] encoded = ((PdfDictionary) document.resolve(ocsps.get(i).getObjectNumber())).getDecodedData();
                if (OcspVerifier.find(new OcspResponse(encoded), certificate, null) != null)
                    response = encoded;
            }
            catch (Exception e)
            {
                Logger.warning("An OCSP response of the /DSS cannot be read: " + e.getMessage());
            }
        }
        return response;
    }

    /**
     * @return True: the PDF file holds the content its signatures cover.
     */
    @Override
    public boolean isEnveloping()
    {
        return true;
    }

    /**
     * Verifies the signature's CMS over the given content, or over the bytes of its /ByteRange
     * when content is null.
     */
    @Override
    public boolean verifyDetached(int index, byte[] content, DetachedContent detachedContent, byte[] contentDigest, X509CertificateData signerCertificate, Date validationDate, boolean qualified, List messages) throws VerifierException, WeakAlgorithmException
    {
        byte[] signed;
        try
        {
            // Content passed by the caller takes the place of the /ByteRange bytes.
            signed = content != null ? content : getEncapsulatedContent(index);
        }
        catch (IllegalArgumentException e)
        {
            throw new VerifierException(e.getMessage());
        }
        return signatures.get(index).verifyDetached(0, signed, detachedContent, contentDigest, signerCertificate, validationDate, qualified, messages);
    }

    /**
     * Verifies the signature's CMS over the bytes of its /ByteRange.
     */
    @Override
    public boolean verifyEnveloping(int index, Date validationDate, CertificateChainValidator validator, boolean qualified, boolean archive, List messages) throws VerifierException, WeakAlgorithmException
    {
        return verifyDetached(index, null, null, null, null, validationDate, qualified, messages);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("PDF document of " + data.length + " bytes with " + dictionaries.size() + " signature(s)");
        for (PdfSignature dictionary : dictionaries)
            sb.append("; ").append(dictionary.getString("SubFilter", "ISO-8859-1")).append(" over ").append(dictionary.get("ByteRange"));
        return sb.toString();
    }

    /**
     * @return The number of signatures.
     */
    int getSignatureCount()
    {
        return dictionaries.size();
    }

    /**
     * @return The CMS container of the signature.
     */
    CmsSignatureContainer getCms(int index)
    {
        return signatures.get(index);
    }

    /**
     * @return What the getter reads from the signature's CMS; null when there is no signature at
     *         the index (a document without any).
     */
    private <T> T fromCms(int index, Function<CmsSignatureContainer, T> getter)
    {
        // An index at or past the number of signatures yields null. With no signatures this is
        // every index.
        return index < signatures.size() ? getter.apply(signatures.get(index)) : null;
    }

    /**
     * @return The ASN.1 object at the start of /Contents, without the zeros that pad the string.
     */
    static byte[] withoutPadding(byte[] contents) throws ParseException
    {
        try (ASN1InputStream in = new ASN1InputStream(contents))
        {
            // Only the first object is read, so the zero padding after it is dropped.
            return in.readObject().getEncoded();
        }
        catch (IOException | RuntimeException e)
        {
            throw new ParseException("The /Contents of a signature is no CMS signature: " + e.getMessage(), 0);
        }
    }

    private int[] getByteRange(int index)
    {
        PdfArray range = dictionaries.get(index).getAs("ByteRange", PdfArray.class);
        // A missing /ByteRange gives an empty range: no covered bytes, and getFailures reports it.
        return range == null ? new int[0] : range.toIntArray();
    }

    /**
     * @return The values of the signature fields of the document's form (/FT /Sig, also inherited
     *         from a parent field): the document time stamps (SubFilter ETSI.RFC3161) when
     *         timestamps is true, else the others.
     */
    static List<PdfSignature> getSignatureDictionaries(PdfDocument document, boolean timestamps)
    {
        List<PdfSignature> found = new ArrayList<>();
        PdfDictionary form = document.getCatalog().getAs("AcroForm", PdfDictionary.class);
        if (form != null)
            addSignatureDictionaries(document, form.getAs("Fields", PdfArray.class), null, timestamps, found, Collections.newSetFromMap(new IdentityHashMap<>()));
        return found;
    }

    private static void addSignatureDictionaries(PdfDocument document, PdfArray fields, String inheritedType, boolean timestamps, List<PdfSignature> found, Set<PdfObject> visited)
    {
        for (int i = 0; fields != null && i < fields.size(); i++)
        {
            PdfObject item = fields.get(i);
            if (item instanceof PdfReference)
                item = document.resolve(item.getObjectNumber());
            // A dictionary instance seen before is skipped, so a loop through /Kids that resolves
            // to it ends and it is not reported twice.
            if (!(item instanceof PdfDictionary) || !visited.add(item))
                continue;
            PdfDictionary field = (PdfDictionary) item;
            PdfName type = field.getAs("FT", PdfName.class);
            // A field without /FT takes the type passed down from its parent.
            String fieldType = type != null ? type.getName() : inheritedType;
            PdfDictionary value = field.getAs("V", PdfDictionary.class);
            if ("Sig".equals(fieldType) && value != null)
            {
                PdfName subFilter = value.getAs("SubFilter", PdfName.class);
                // A /V without a /SubFilter counts as a signature, not a document time stamp.
                if (timestamps == (subFilter != null && subFilter.nameEquals(DOCUMENT_TIMESTAMP)))
                    found.add(new PdfSignature(value));
            }
            // The walk also descends into the /Kids of signature fields; their type is inherited.
            addSignatureDictionaries(document, field.getAs("Kids", PdfArray.class), fieldType, timestamps, found, visited);
        }
    }
}
