package welroren.secpki.bo;

public class CertificateCheckResult {

    public boolean isCertChainFoundInSig() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isEidasTrustedListUsed() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isOcspRespFromSigUsed() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isPrivKeyInQualifiedSignatureCreationDevice() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Boolean isQualified() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isSeal() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isVisibleContentChanged() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
