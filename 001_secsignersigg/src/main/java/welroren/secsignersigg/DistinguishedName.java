package welroren.secsignersigg;

public class DistinguishedName extends AsnElement {

    public DistinguishedName(AsnSequence asnSequence) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String format(boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getCommonName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getEmail() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getGivenName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getOrganization() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getOrganizationalUnit() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getPseudonym() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getSerialNumber() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getSurname() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getTitle() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
