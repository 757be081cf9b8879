package welroren.secsignersigg;

import java.text.ParseException;

/**
 * RSASSA-PSS-params (RFC 4055): SEQUENCE { hashAlgorithm [0] DEFAULT SHA-1, maskGenAlgorithm [1]
 * DEFAULT MGF1 with SHA-1, saltLength [2] DEFAULT 20, trailerField [3] DEFAULT 1 }.
 */
public class PssParameters {

    private AsnObjectId hashAlgorithm;
    /**
     * 20 is the RFC 4055 default, kept when tag [2] is absent.
     */
    private int saltLength = 20;

    /**
     * @param params      the parameters, or null when absent
     * @param defaultHash the hash algorithm when the parameters name none; null for SHA-1
     */
    public PssParameters(AsnSequence params, AsnObjectId defaultHash) throws ParseException {
        // The default applies whenever the parameters carry no tag [0].
        hashAlgorithm = defaultHash != null ? defaultHash : new AsnObjectId(AsnObjectId.SHA1);
        // Tags 1 and 3 are not read; a field that is not tagged throws ClassCastException.
        for (int i = 0; params != null && i < params.size(); i++) {
            AsnTaggedObject field = (AsnTaggedObject) params.get(i);
            if (field.getTagNumber() == 0) {
                hashAlgorithm = new AlgorithmId((AsnSequence) field.getObject()).getAlgorithm();
            } else if (field.getTagNumber() == 2) {
                // Throws ArithmeticException when the salt length does not fit an int.
                saltLength = ((AsnInteger) field.getObject()).getValue().intValueExact();
            }
        }
    }

    public AsnObjectId getHashAlgorithm() {
        return hashAlgorithm;
    }

    public int getSaltLength() {
        return saltLength;
    }
}
