package welroren.secsignersigg;

public abstract class CertificateData {

    public byte[] getEncoded() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getSubjectKey() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
