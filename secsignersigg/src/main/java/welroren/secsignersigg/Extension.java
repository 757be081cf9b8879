package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * An X.509 or OCSP extension: SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET
 * STRING }. The subclasses read the values of the extensions they name.
 */
public class Extension extends AsnElement {

    private final AsnObjectId oid;
    private final boolean critical;
    private final byte[] value;

    Extension(AsnSequence seq) {
        super(seq);
        oid = (AsnObjectId) seq.get(0);
        // With only two elements the second is extnValue and critical stays false; extnValue is
        // always taken as the last element.
        critical = seq.size() > 2 && ((AsnBoolean) seq.get(1)).getValue();
        value = ((AsnOctetString) seq.get(seq.size() - 1)).getValueBytes();
    }

    /**
     * Reads an extension, as the subclass for its OID where there is one.
     *
     * @throws IOException when the extension or its value is malformed
     */
    public static Extension parse(AsnSequence seq) throws IOException {
        // Casts and index errors from malformed input become IOException, so callers handle just
        // one exception type.
        try {
            AsnObjectId oid = (AsnObjectId) seq.get(0);
            // The first matching OID decides the subclass; unknown OIDs give a plain Extension.
            if (oid.matches(AsnObjectId.KEY_USAGE)) return new KeyUsageExtension(seq);
            if (oid.matches(AsnObjectId.INVALIDITY_DATE)) return new InvalidityDateExtension(seq);
            if (oid.matches(AsnObjectId.OCSP_ARCHIVE_CUTOFF)) return new ArchiveCutoffExtension(seq);
            if (oid.matches(AsnObjectId.OCSP_NONCE)) return new NonceExtension(seq);
            if (oid.matches(AsnObjectId.CERTIFICATE_ISSUER)) return new CertificateIssuer(seq);
            return new Extension(seq);
        } catch (ParseException | ClassCastException | IndexOutOfBoundsException e) {
            throw new IOException("Invalid extension: " + e.getMessage(), e);
        }
    }

    public AsnObjectId getOid() {
        return oid;
    }

    public boolean isCritical() {
        return critical;
    }

    /** Returns the content of extnValue (the DER encoding of the extension's value). */
    public byte[] getValue() {
        return value;
    }

    /** Prints the parsed value, or a hex dump when the value is not DER. */
    @Override
    public String format(String prefix, boolean CR) throws ParseException {
        try {
            return AsnParser.parse(value).format(prefix, CR);
        } catch (ParseException e) {
            StringBuffer buf = new StringBuffer();
            appendContent(value, buf, prefix, CR);
            return buf.toString();
        }
    }
}
