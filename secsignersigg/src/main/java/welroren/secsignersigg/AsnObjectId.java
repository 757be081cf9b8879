/*
 * Converts an OBJECT IDENTIFIER between its dotted-decimal text and its content octets, in both
 * directions. The text is the identity that matches, equals and hashCode use. The String
 * constructor encodes right away with Asn1Writer.writeBase128, so a built OID carries content
 * ready for DER, while the byte constructor decodes base-128 groups back into text and keeps the
 * given bytes as content.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;

/**
 * An ASN.1 OBJECT IDENTIFIER, held as its dotted-decimal text; equal when the text is equal. The
 * constants are the dotted OIDs the library uses.
 */
public class AsnObjectId extends AsnElement {

    /**
     * The constants are strings, not AsnObjectIds, so callers test a parsed OID with
     * matches(String) or wrap a constant in the String constructor.
     */
    public static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
    public static final String MD2_WITH_RSA = "1.2.840.113549.1.1.2";
    public static final String MD4_WITH_RSA = "1.2.840.113549.1.1.3";
    public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
    public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
    public static final String RSASSA_PSS = "1.2.840.113549.1.1.10";
    public static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    public static final String SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
    public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
    public static final String SHA224_WITH_RSA = "1.2.840.113549.1.1.14";
    public static final String SHA3_224_WITH_RSA = "2.16.840.1.101.3.4.3.13";
    public static final String SHA3_256_WITH_RSA = "2.16.840.1.101.3.4.3.14";
    public static final String SHA3_384_WITH_RSA = "2.16.840.1.101.3.4.3.15";
    public static final String SHA3_512_WITH_RSA = "2.16.840.1.101.3.4.3.16";
    public static final String SM3_WITH_RSA = "1.2.156.10197.1.504";
    /** GOST R 34.11-94 with GOST R 34.10-94 (RFC 4357), read as an RSA signature over the GOST hash. */
    public static final String GOST3411_WITH_RSA = "1.2.643.2.2.4";

    public static final String EC_PUBLIC_KEY = "1.2.840.10045.2.1";
    public static final String ECDSA_WITH_SHA1 = "1.2.840.10045.4.1";
    public static final String ECDSA_WITH_SHA224 = "1.2.840.10045.4.3.1";
    public static final String ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2";
    public static final String ECDSA_WITH_SHA384 = "1.2.840.10045.4.3.3";
    public static final String ECDSA_WITH_SHA512 = "1.2.840.10045.4.3.4";
    public static final String ECDSA_WITH_SHA3_224 = "2.16.840.1.101.3.4.3.9";
    public static final String ECDSA_WITH_SHA3_256 = "2.16.840.1.101.3.4.3.10";
    public static final String ECDSA_WITH_SHA3_384 = "2.16.840.1.101.3.4.3.11";
    public static final String ECDSA_WITH_SHA3_512 = "2.16.840.1.101.3.4.3.12";
    /** Plain ECDSA signatures of BSI TR-03111. */
    public static final String PLAIN_ECDSA_WITH_SHA1 = "0.4.0.127.0.7.1.1.4.1.1";
    public static final String PLAIN_ECDSA_WITH_SHA224 = "0.4.0.127.0.7.1.1.4.1.2";
    public static final String PLAIN_ECDSA_WITH_SHA256 = "0.4.0.127.0.7.1.1.4.1.3";
    public static final String PLAIN_ECDSA_WITH_SHA384 = "0.4.0.127.0.7.1.1.4.1.4";
    public static final String PLAIN_ECDSA_WITH_SHA512 = "0.4.0.127.0.7.1.1.4.1.5";
    public static final String PLAIN_ECDSA_WITH_RIPEMD160 = "0.4.0.127.0.7.1.1.4.1.6";
    public static final String PLAIN_ECDSA_WITH_SHA3_224 = "0.4.0.127.0.7.1.1.4.1.8";
    public static final String PLAIN_ECDSA_WITH_SHA3_256 = "0.4.0.127.0.7.1.1.4.1.9";
    public static final String PLAIN_ECDSA_WITH_SHA3_384 = "0.4.0.127.0.7.1.1.4.1.10";
    public static final String PLAIN_ECDSA_WITH_SHA3_512 = "0.4.0.127.0.7.1.1.4.1.11";

    public static final String SHA1 = "1.3.14.3.2.26";
    public static final String SHA224 = "2.16.840.1.101.3.4.2.4";
    public static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    public static final String SHA384 = "2.16.840.1.101.3.4.2.2";
    public static final String SHA512 = "2.16.840.1.101.3.4.2.3";
    public static final String SHA3_224 = "2.16.840.1.101.3.4.2.7";
    public static final String SHA3_256 = "2.16.840.1.101.3.4.2.8";
    public static final String SHA3_384 = "2.16.840.1.101.3.4.2.9";
    public static final String SHA3_512 = "2.16.840.1.101.3.4.2.10";
    public static final String MD2 = "1.2.840.113549.2.2";
    public static final String MD5 = "1.2.840.113549.2.5";
    public static final String SM3 = "1.2.156.10197.1.401";
    public static final String GOST3411 = "1.2.643.2.2.9";

    public static final String OCSP_BASIC = "1.3.6.1.5.5.7.48.1.1";
    public static final String OCSP_NONCE = "1.3.6.1.5.5.7.48.1.2";
    public static final String OCSP_ARCHIVE_CUTOFF = "1.3.6.1.5.5.7.48.1.6";

    public static final String COMMON_NAME = "2.5.4.3";
    public static final String SURNAME = "2.5.4.4";
    public static final String SERIAL_NUMBER = "2.5.4.5";
    public static final String COUNTRY = "2.5.4.6";
    public static final String LOCALITY = "2.5.4.7";
    public static final String STATE = "2.5.4.8";
    public static final String ORGANIZATION = "2.5.4.10";
    public static final String ORGANIZATIONAL_UNIT = "2.5.4.11";
    public static final String TITLE = "2.5.4.12";
    public static final String GIVEN_NAME = "2.5.4.42";
    public static final String PSEUDONYM = "2.5.4.65";
    public static final String EMAIL = "1.2.840.113549.1.9.1";

    public static final String KEY_USAGE = "2.5.29.15";
    public static final String INVALIDITY_DATE = "2.5.29.24";
    public static final String CERTIFICATE_ISSUER = "2.5.29.29";
    public static final String CERTIFICATE_POLICIES = "2.5.29.32";
    public static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";
    public static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
    /** Common PKI (ISIS-MTT) date of certificate generation and admission extensions. */
    public static final String DATE_OF_CERT_GEN = "1.3.36.8.3.1";
    public static final String ADMISSION = "1.3.36.8.3.3";

    private final String id;

    /**
     * @param id the dotted-decimal OID, e.g. "2.5.29.15"
     */
    public AsnObjectId(String id) {
        // Tag 6 starts with no content; the content is filled in once the arcs below are encoded.
        super(0, 6, null);
        this.id = id;
        String[] arcs = id.split("\\.");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (int i = 1; i < arcs.length; i++) {
                Asn1Writer.writeBase128(bos, Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0));
            }
        } catch (IOException unexpected) {
            throw new UncheckedIOException(unexpected);
        }
        content = bos.toByteArray();
    }

    /** Reads the content octets: arcs in base 128, the first byte group holding 40 * arc1 + arc2. */
    AsnObjectId(byte[] b) throws ParseException {
        StringBuilder buf = new StringBuilder();
        long v = 0;
        for (int i = 0; i < b.length; i++) {
            // This is checked before the shift: once v exceeds Long.MAX_VALUE >> 7, seven more
            // bits would overflow the long.
            if (v > (Long.MAX_VALUE >> 7)) throw new ParseException("OID arc too large", i);
            v = (v << 7) | (b[i] & 0x7f);
            // A set high bit means more groups follow for the same arc, so only a byte with it
            // clear completes an arc.
            if ((b[i] & 0x80) != 0) continue;
            if (buf.length() == 0) {
                // The first value is split by 40 with the first arc capped at 2, because arcs 0
                // and 1 take second arcs below 40: 85 gives 2.5, and 120 gives 2.40 rather than
                // 3.0.
                long first = Math.min(v / 40, 2);
                buf.append(first).append('.').append(v - 40 * first);
            } else {
                buf.append('.').append(v);
            }
            v = 0;
        }
        // Empty content, or a last byte still marked as continued, leaves an arc unfinished; this
        // is tested after the loop, which has by then dropped that partial value.
        if (b.length == 0 || (b[b.length - 1] & 0x80) != 0) throw new ParseException("Invalid OID encoding", 0);
        id = buf.toString();
    }

    /** True when this OID is the dotted OID id. */
    public boolean matches(String id) {
        // Only the text is compared, and a null argument gives false.
        return this.id.equals(id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the dotted text only, so a parsed OID and a built OID with the
        // same arcs are equal and find each other as map keys.
        return o instanceof AsnObjectId && ((AsnObjectId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** Returns the dotted-decimal OID. */
    @Override
    public String toString() {
        return id;
    }

    @Override
    public String format(String prefix, boolean CR) {
        return (CR ? prefix : "") + id;
    }
}
