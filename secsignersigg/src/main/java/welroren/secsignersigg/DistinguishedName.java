package welroren.secsignersigg;

import java.util.Arrays;

/**
 * An X.500 Name: a SEQUENCE of relative distinguished names (SETs of attribute type and value).
 * Two names are equal when their encodings are.
 */
public class DistinguishedName extends AsnElement {

    /** Short names of the attribute types in printed names; other types print as their OID. */
    private static final String[][] NAMES = {
        {AsnObjectId.COMMON_NAME, "CN"}, {AsnObjectId.SURNAME, "SURNAME"}, {AsnObjectId.GIVEN_NAME, "GIVENNAME"},
        {AsnObjectId.SERIAL_NUMBER, "SERIALNUMBER"}, {AsnObjectId.PSEUDONYM, "PSEUDONYM"}, {AsnObjectId.TITLE, "T"},
        {AsnObjectId.ORGANIZATIONAL_UNIT, "OU"}, {AsnObjectId.ORGANIZATION, "O"}, {AsnObjectId.LOCALITY, "L"},
        {AsnObjectId.STATE, "ST"}, {AsnObjectId.COUNTRY, "C"}, {AsnObjectId.EMAIL, "E"},
    };

    /**
     * The same sequence that is passed to super, so the printed text and the encoding always
     * agree.
     */
    private final AsnSequence rdns;

    public DistinguishedName(AsnSequence name) {
        super(name);
        rdns = name;
    }

    /**
     * Returns the name as text, most specific part first ("CN=..., O=..., C=..."; RFC 4514 order),
     * the attributes of one RDN joined by "+".
     *
     * @param multiLine true puts each RDN on a line of its own
     */
    public String format(boolean multiLine) {
        StringBuilder buf = new StringBuilder();
        // RDNs are stored most general first and printed from the last, so stored C, O, CN prints
        // "CN=..., O=..., C=...".
        for (int i = rdns.size() - 1; i >= 0; i--) {
            AsnSequence rdn = (AsnSequence) rdns.get(i);
            for (int j = 0; j < rdn.size(); j++) {
                AsnSequence atv = (AsnSequence) rdn.get(j);
                // "+" joins attributes of one RDN; RDNs are separated by a newline or ", ", with
                // nothing before the first.
                if (buf.length() > 0) buf.append(j > 0 ? "+" : multiLine ? "\n" : ", ");
                String type = atv.get(0).toString();
                // Types not listed keep their dotted OID text.
                for (String[] n : NAMES) {
                    if (n[0].equals(type)) type = n[1];
                }
                buf.append(type).append('=').append(text(atv.get(1)));
            }
        }
        return buf.toString();
    }

    @Override
    public String format(String prefix, boolean CR) {
        // The prefix is written only when CR is true.
        return (CR ? prefix : "") + format(false);
    }

    /** Strings give their text, other values "#" and the hex of their encoding. */
    private static String text(AsnElement value) {
        return value.isString() ? value.getString() : "#" + HexUtil.toHex(value.getEncoded());
    }

    /** Returns the first value of the attribute with the dotted OID type, or null. */
    String getAttribute(String type) {
        for (int i = 0; i < rdns.size(); i++) {
            AsnSequence rdn = (AsnSequence) rdns.get(i);
            for (int j = 0; j < rdn.size(); j++) {
                AsnSequence atv = (AsnSequence) rdn.get(j);
                // Searches in stored order, most general RDN first, which is the reverse of the
                // order format prints.
                if (((AsnObjectId) atv.get(0)).matches(type)) return text(atv.get(1));
            }
        }
        return null;
    }

    public String getCommonName() {
        return getAttribute(AsnObjectId.COMMON_NAME);
    }

    public String getEmail() {
        return getAttribute(AsnObjectId.EMAIL);
    }

    public String getGivenName() {
        return getAttribute(AsnObjectId.GIVEN_NAME);
    }

    public String getOrganization() {
        return getAttribute(AsnObjectId.ORGANIZATION);
    }

    public String getOrganizationalUnit() {
        return getAttribute(AsnObjectId.ORGANIZATIONAL_UNIT);
    }

    public String getPseudonym() {
        return getAttribute(AsnObjectId.PSEUDONYM);
    }

    public String getSerialNumber() {
        return getAttribute(AsnObjectId.SERIAL_NUMBER);
    }

    public String getSurname() {
        return getAttribute(AsnObjectId.SURNAME);
    }

    public String getTitle() {
        return getAttribute(AsnObjectId.TITLE);
    }

    @Override
    public boolean equals(Object o) {
        // Compares bytes, so the same name encoded with another string type or case is not equal;
        // hashCode follows the same rule.
        return o instanceof DistinguishedName && Arrays.equals(getEncoded(), ((DistinguishedName) o).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }

    @Override
    public String toString() {
        return format(false);
    }
}
