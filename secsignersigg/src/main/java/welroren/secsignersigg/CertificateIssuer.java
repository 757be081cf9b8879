package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The certificate issuer extension (2.5.29.29) of a CRL entry or OCSP single response: the
 * GeneralNames of the certificate's issuer.
 */
public class CertificateIssuer extends Extension {

    private DistinguishedName issuer;

    CertificateIssuer(AsnSequence seq) throws ParseException {
        super(seq);
        // The extension value is a GeneralNames SEQUENCE whose entries are tagged choices; an
        // entry that is not tagged fails the cast.
        AsnSequence names = (AsnSequence) AsnParser.parse(getValue());
        for (int i = 0; i < names.size() && issuer == null; i++) {
            AsnTaggedObject name = (AsnTaggedObject) names.get(i);
            // Tag 4 is directoryName, read as explicitly tagged. Other name forms are skipped, and
            // the loop stops at the first directoryName.
            if (name.getTagNumber() == 4) issuer = new DistinguishedName((AsnSequence) name.getObject());
        }
    }

    /** Returns the first directoryName of the issuer, or null when it has none. */
    public DistinguishedName getIssuer() {
        return issuer;
    }
}
