package welroren.secsignersigg;

public class SignerCheckResult {

    public SignerCheckResult(boolean flag, boolean flag2, int i, boolean flag3, boolean flag4, CertificateData[] certificateDatas, Integer integer) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public CertificateData[] getCertificateChain() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getChainStatus() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Integer getTrustLevel() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasSigningKeyUsage() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isNonRepudiationMissing() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isNonceOptional() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isQualifiedProvider() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
