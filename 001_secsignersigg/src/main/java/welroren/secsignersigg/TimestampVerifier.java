package welroren.secsignersigg;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class TimestampVerifier {

    public TimestampVerifier(TimestampToken timestampToken) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public TimestampVerifier(InputStream inputStream) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public HashAlgorithmInfo getHashAlgorithm() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public X509CertificateData getSignerCertificate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Date getTime() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean verify(byte[] bs, byte[] bs2, Date date, CertificateChainValidator certificateChainValidator, List list, List list2, List list3, List list4, long l, boolean flag, boolean flag2) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
