package welroren.secsignersigg;

import java.util.Date;

public class X509CertificateData extends CertificateData {

    public X509CertificateData(byte[] encoded) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public X509CertificateData(AsnSequence certificate) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String format(String s, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getCountry() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public ECPoint getEcPublicKey() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getExponentBytes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Extension[] getExtensions(AsnObjectId asnObjectId) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getModulusBytes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getModulusLength() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Date getNotBefore() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getPersonalNumber() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public ProfessionInfo getProfessionInfo() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getPublicKeyBytes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public DistinguishedName getSubject() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasPolicyIndicator() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isQualified() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isTestCertificate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean usesPseudonym() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
