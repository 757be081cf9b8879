package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * An RFC 3161 time stamp token: a CMS SignedData whose content is a TSTInfo. It is read from its
 * DER encoding or from the values of a CMS time stamp attribute.
 */
public class TimestampToken {

    private final TimeStampToken token;

    /**
     * Reads a time stamp token.
     * @param encoded The DER encoded ContentInfo of the token.
     */
    public TimestampToken(byte[] encoded) throws IOException, TSPException {
        this(ContentInfo.getInstance(encoded));
    }

    TimestampToken(ContentInfo contentInfo) throws IOException, TSPException {
        // The token must be SignedData with TSTInfo content, or TimeStampToken throws.
        token = new TimeStampToken(contentInfo);
    }

    /**
     * Reads every value of the attributes of the given type as a time stamp token.
     * @param attributes The attributes of a SignerInfo or null.
     * @param type The attribute type, e.g. id-aa-signatureTimeStampToken.
     * @return The tokens in the order of the attributes.
     * @throws IllegalArgumentException when a value is no time stamp token.
     */
    static TimestampToken[] fromAttributes(AttributeTable attributes, ASN1ObjectIdentifier type) {
        List<TimestampToken> tokens = new ArrayList<>();
        // Null attributes give no tokens.
        ASN1EncodableVector all = null == attributes ? new ASN1EncodableVector() : attributes.getAll(type);
        for (int i = 0; i < all.size(); i++) {
            // One attribute may hold several values; each must be a token.
            for (ASN1Encodable value : ((Attribute) all.get(i)).getAttributeValues()) {
                try {
                    tokens.add(new TimestampToken(ContentInfo.getInstance(value)));
                } catch (IOException | TSPException | RuntimeException e) {
                    throw new IllegalArgumentException("A " + type + " attribute holds no time stamp token: " + e.getMessage(), e);
                }
            }
        }
        // An empty array, never null, when there are no such attributes.
        return tokens.toArray(new TimestampToken[0]);
    }

    TimeStampToken getToken() {
        return token;
    }
}
