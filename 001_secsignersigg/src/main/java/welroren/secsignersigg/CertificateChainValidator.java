package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

public class CertificateChainValidator {

    public void addCertificates(CertificateData[] certificateDatas) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public TrustedListRegistry getTrustedListRegistry() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int validate(X509CertificateData x509CertificateData, Date date, List<String> list, List<String> list2, List list3, List<VerificationMessage> list4, boolean flag, boolean flag2, boolean flag3, Boolean flag4, boolean flag5) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int validateAttributeCertificate(AttributeCertificate attributeCertificate, Date date, List list, List list2, List list3, List list4, boolean flag, boolean flag2, boolean flag3, boolean flag4) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static class TrustedListRegistry {

        public Integer getTrustLevel(CertificateIdentifier certificateIdentifier) {
            throw new UnsupportedOperationException("not implemented yet");
        }
    }
}
