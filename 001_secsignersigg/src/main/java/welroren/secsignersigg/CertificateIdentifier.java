package welroren.secsignersigg;

public class CertificateIdentifier {

    public CertificateIdentifier(byte[] bs, Object o) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
