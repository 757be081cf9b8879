package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public abstract class SignatureContainer {

    public void addCertificate(X509CertificateData x509CertificateData) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void checkConsistency() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getArchiveTimestampV3Data(int i, byte[] bs, int i2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public TimestampToken[] getArchiveTimestampsV3(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AttributeCertificate[] getAttributeCertificates(X509CertificateData x509CertificateData, int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public CertificateData[] getCertificates(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getContent() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public TimestampToken[] getContentTimestamps(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getEmbeddedOcspResponse(byte[] bs, int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getEncapsulatedContent(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String[] getFailures(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getIntegrityStatus(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getPolicyIdentifier(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Digest getSignatureAlgorithm(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getSignatureForm(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public TimestampToken[] getSignatureTimestamps(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getSignatureValue(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getSignedDataDigest(int i) throws ParseException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public X509CertificateData getSignerCertificate(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getSigningLocation(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getSigningReason(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Date getSigningTime(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasSignatureForm(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isAtsHashIndexValid(int i, int i2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isEnveloping() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean verifyDetached(int i, byte[] bs, DetachedContent detachedContent, byte[] bs2, Object o, Date date, boolean flag, List list) throws VerifierException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean verifyEnveloping(int i, Date date, CertificateChainValidator certificateChainValidator, boolean flag, boolean flag2, List list) throws VerifierException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
