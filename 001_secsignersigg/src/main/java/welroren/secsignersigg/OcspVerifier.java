package welroren.secsignersigg;

public class OcspVerifier {

    public void verify(CertificateData certificateData, X509CertificateData x509CertificateData, AsnSequence asnSequence, OcspResponse ocspResponse, CertificateChainValidator certificateChainValidator, byte[] bs, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
