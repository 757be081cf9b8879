package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;

public class ValidatorFactory {

    public ValidatorFactory(List<X509CertificateData> list, boolean flag, boolean flag2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public CertificateChainValidator getChainValidator(Long l, Connection connection) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public OcspVerifier getOcspVerifier(Connection connection) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isRetryAllowed() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isTrustedListCheckEnabled() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
