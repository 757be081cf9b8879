package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class CmsSignatureContainer extends SignatureContainer {

    public CmsSignatureContainer(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String dump(String s, boolean flag, boolean flag2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void addCertificate(X509CertificateData certificate) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void checkConsistency() throws VerifierException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public CertificateData[] getCertificates(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public byte[] getContent() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public byte[] getEncapsulatedContent(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public String[] getFailures(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public String getPolicyIdentifier(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Digest getSignatureAlgorithm(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public String getSignatureForm(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public byte[] getSignatureValue(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public byte[] getSignedDataDigest(int index) throws ParseException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public X509CertificateData getSignerCertificate(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Date getSigningTime(int index) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public boolean isEnveloping() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public boolean verifyDetached(int index, byte[] content, DetachedContent detachedContent, byte[] contentDigest, X509CertificateData signerCertificate, Date validationDate, boolean qualified, List messages) throws VerifierException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public boolean verifyEnveloping(int index, Date validationDate, CertificateChainValidator validator, boolean qualified, boolean archive, List messages) throws VerifierException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
