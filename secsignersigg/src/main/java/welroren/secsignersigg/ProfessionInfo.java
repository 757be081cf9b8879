package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * The profession of a certificate holder, from the first admission of the Common PKI admission
 * extension (1.3.36.8.3.3).
 */
public class ProfessionInfo {

    private final Date date;
    private final String name;
    private final String profession;
    private final String registrationNumber;

    /**
     * Reads the admission extension's value through BouncyCastle.
     *
     * @param date the certificate's date of generation (extension 1.3.36.8.3.1), or null
     */
    ProfessionInfo(byte[] admission, Date date) throws IOException {
        // Throws IOException when the bytes are not valid ASN.1.
        AdmissionSyntax syntax = AdmissionSyntax.getInstance(ASN1Primitive.fromByteArray(admission));
        // Only the first admission is read; an empty list throws ArrayIndexOutOfBoundsException.
        Admissions first = syntax.getContentsOfAdmissions()[0];
        org.bouncycastle.asn1.isismtt.x509.ProfessionInfo info = first.getProfessionInfos()[0];
        // An authority on the admission itself takes precedence over the one given for all
        // admissions.
        GeneralName authority = first.getAdmissionAuthority() != null ? first.getAdmissionAuthority()
                : syntax.getAdmissionAuthority();
        this.date = date;
        // Null when neither the admission nor the syntax names an authority.
        this.name = authority == null ? null : authority.getName().toString();
        // Only the first profession item is kept; an empty list throws.
        this.profession = info.getProfessionItems()[0].getString();
        this.registrationNumber = info.getRegistrationNumber();
    }

    /** Returns the date the certificate was generated, or null. */
    public Date getDate() {
        return date;
    }

    /** Returns the name of the admission authority (e.g. a chamber), or null. */
    public String getName() {
        return name;
    }

    /** Returns the first profession item (e.g. "Rechtsanwalt"). */
    public String getProfession() {
        return profession;
    }

    /** Returns the registration number, or null. */
    public String getRegistrationNumber() {
        return registrationNumber;
    }
}
