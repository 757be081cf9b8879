package welroren.secsignersigg;

import java.util.List;

public class OcspVerifier {

    private final List<X509CertificateData> trustedResponders;

    /**
     * @param trustedResponders Certificates trusted as OCSP responders as they are (the trust anchors).
     */
    public OcspVerifier(List<X509CertificateData> trustedResponders) {
        this.trustedResponders = trustedResponders;
    }

    public void verify(CertificateData certificateData, X509CertificateData x509CertificateData, AsnSequence asnSequence, OcspResponse ocspResponse, CertificateChainValidator certificateChainValidator, byte[] bs, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
