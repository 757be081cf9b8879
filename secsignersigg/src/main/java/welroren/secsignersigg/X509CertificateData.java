package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An X.509 certificate, read with AsnParser: serial number, issuer, validity, subject, public key
 * (RSA modulus and exponent, or an EC point on a named curve) and extensions.
 */
public class X509CertificateData extends CertificateData {

    /**
     * Whole word in any case: "Test CA" matches, "Testing" and "attest" do not.
     */
    private static final Pattern TEST = Pattern.compile("(?i)\\btest\\b");

    /**
     * Kept so that getEncoded, equals and hashCode use the certificate's encoding.
     */
    private final AsnSequence certificate;
    private final BigInteger serialNumber;
    private final DistinguishedName issuer;
    private final DistinguishedName subject;
    private final AsnGeneralizedTime notBefore;
    private final AsnGeneralizedTime notAfter;
    private final AlgorithmId keyAlgorithm;
    private final BitString publicKey;
    private final List<Extension> extensions = new ArrayList<Extension>();

    /** Reads a DER certificate. */
    public X509CertificateData(byte[] der) throws ParseException {
        // Anything but a SEQUENCE at the top fails as a ParseException, not as a cast error.
        this(sequence(AsnParser.parse(der)));
    }

    private static AsnSequence sequence(AsnElement e) throws ParseException {
        if (!(e instanceof AsnSequence)) throw new ParseException("A certificate must be a SEQUENCE", 0);
        return (AsnSequence) e;
    }

    /** Reads a parsed Certificate SEQUENCE { tbsCertificate, signatureAlgorithm, signature }. */
    public X509CertificateData(AsnSequence certificate) throws ParseException {
        this.certificate = certificate;
        try {
            AsnSequence tbs = (AsnSequence) certificate.get(0);
            // The version [0] is optional. When it is present, every later field moves on by one.
            int i = tbs.get(0) instanceof AsnTaggedObject ? 1 : 0;
            serialNumber = ((AsnInteger) tbs.get(i)).getValue();
            // i + 1, the signature algorithm inside tbsCertificate, is not read.
            issuer = new DistinguishedName((AsnSequence) tbs.get(i + 2));
            AsnSequence validity = (AsnSequence) tbs.get(i + 3);
            // UTCTime and GeneralizedTime both parse to AsnGeneralizedTime, as AsnTest shows, so
            // one cast covers both.
            notBefore = (AsnGeneralizedTime) validity.get(0);
            notAfter = (AsnGeneralizedTime) validity.get(1);
            subject = new DistinguishedName((AsnSequence) tbs.get(i + 4));
            AsnSequence keyInfo = (AsnSequence) tbs.get(i + 5);
            keyAlgorithm = new AlgorithmId((AsnSequence) keyInfo.get(0));
            publicKey = (BitString) keyInfo.get(1);
            // Only tag [3] holds extensions. Other tagged fields after the key are skipped.
            for (int k = i + 6; k < tbs.size(); k++) {
                AsnTaggedObject tag = (AsnTaggedObject) tbs.get(k);
                if (tag.getTagNumber() != 3) continue;
                AsnSequence exts = (AsnSequence) tag.getObject();
                for (int j = 0; j < exts.size(); j++) extensions.add(Extension.parse((AsnSequence) exts.get(j)));
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            // Cast and index errors mean the structure is not a certificate. All failures surface
            // as a ParseException at offset 0.
            throw new ParseException("Invalid X.509 certificate: " + e.getMessage(), 0);
        }
    }

    @Override
    public byte[] getEncoded() {
        return certificate.getEncoded();
    }

    @Override
    public byte[] getSubjectKey() {
        // SHA-1 of the subjectPublicKey bits, computed on each call. ValidatorFactory keys trust
        // levels by it.
        Digest sha1 = new Sha1Digest();
        sha1.update(getPublicKeyBytes());
        return sha1.digest();
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public DistinguishedName getIssuer() {
        return issuer;
    }

    public DistinguishedName getSubject() {
        return subject;
    }

    public Date getNotBefore() {
        return notBefore.getDate();
    }

    public Date getNotAfter() {
        return notAfter.getDate();
    }

    /** Returns the subjectPublicKey bits (e.g. the DER RSAPublicKey, or the encoded EC point). */
    public byte[] getPublicKeyBytes() {
        return publicKey.getBytes();
    }

    /** Returns the RSA modulus, unsigned big-endian. */
    public byte[] getModulusBytes() throws ParseException {
        return rsaValue(0);
    }

    /** Returns the RSA public exponent, unsigned big-endian. */
    public byte[] getExponentBytes() throws ParseException {
        return rsaValue(1);
    }

    /** Returns the length of the RSA modulus in bytes. */
    public int getModulusLength() throws ParseException {
        // Relies on the stripped sign byte, so a 2048-bit modulus gives 256, not 257.
        return getModulusBytes().length;
    }

    private byte[] rsaValue(int index) throws ParseException {
        try {
            byte[] b = ((AsnInteger) ((AsnSequence) AsnParser.parse(getPublicKeyBytes())).get(index)).getValueBytes();
            // DER INTEGERs get a leading 0 when the top bit is set. That byte is dropped, but a
            // lone 0 byte is kept.
            return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("The certificate's key is not an RSA key", 0);
        }
    }

    /**
     * Returns the EC public key: an uncompressed point on the named curve of the key's parameters,
     * whose domain parameters come from the JDK's AlgorithmParameters "EC".
     */
    public ECPoint getEcPublicKey() throws ParseException {
        AsnElement curve = keyAlgorithm.getParameters();
        byte[] p = getPublicKeyBytes();
        // The point is 04, X, Y with X and Y of equal length n, e.g. 65 bytes give n = 32. An even
        // length fails the 2n+1 check.
        int n = (p.length - 1) / 2;
        if (!keyAlgorithm.getAlgorithm().matches(AsnObjectId.EC_PUBLIC_KEY) || !(curve instanceof AsnObjectId)
                || p.length != 2 * n + 1 || p[0] != 4) {
            throw new ParseException("The certificate's key is not an uncompressed EC point on a named curve", 0);
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            // The curve OID's text is the curve name. A curve the JDK does not know throws and
            // becomes a ParseException.
            params.init(new ECGenParameterSpec(curve.toString()));
            // Signum 1 reads X and Y as unsigned, so a high first bit does not make them negative.
            return new ECPoint(params.getParameterSpec(ECParameterSpec.class),
                    new BigInteger(1, Arrays.copyOfRange(p, 1, n + 1)), new BigInteger(1, Arrays.copyOfRange(p, n + 1, p.length)));
        } catch (GeneralSecurityException e) {
            throw new ParseException("Unknown curve " + curve + ": " + e.getMessage(), 0);
        }
    }

    /** Returns the extensions with this OID, or null when there is none. */
    public Extension[] getExtensions(AsnObjectId oid) {
        Extension[] found = extensions.stream().filter(e -> e.getOid().equals(oid)).toArray(Extension[]::new);
        // Null, not an empty array, when none match.
        return found.length == 0 ? null : found;
    }

    private Extension getExtension(String oid) {
        Extension[] found = getExtensions(new AsnObjectId(oid));
        // Of repeated extensions only the first is used.
        return found == null ? null : found[0];
    }

    /** Returns the subject's country (C). */
    public String getCountry() {
        return subject.getAttribute(AsnObjectId.COUNTRY);
    }

    /** Returns the subject's serialNumber attribute, the number that tells persons of the same name apart. */
    public String getPersonalNumber() {
        return subject.getSerialNumber();
    }

    /** True when the subject is named by a pseudonym attribute. */
    public boolean usesPseudonym() {
        return subject.getPseudonym() != null;
    }

    /** True when the certificate names a certificate policy. */
    public boolean hasPolicyIndicator() {
        return getExtension(AsnObjectId.CERTIFICATE_POLICIES) != null;
    }

    /** True when the QCStatements extension holds the QcCompliance statement (ETSI EN 319 412-5). */
    public boolean isQualified() {
        Extension qc = getExtension(AsnObjectId.QC_STATEMENTS);
        try {
            AsnSequence statements = qc == null ? new AsnSequence(true) : (AsnSequence) AsnParser.parse(qc.getValue());
            for (int i = 0; i < statements.size(); i++) {
                // Only each statement's OID is compared. Statement info is not read.
                if (((AsnObjectId) ((AsnSequence) statements.get(i)).get(0)).matches(AsnObjectId.QC_COMPLIANCE)) return true;
            }
        } catch (ParseException | ClassCastException e) {
            // An unreadable extension is logged and counts as not qualified, never as an error.
            Logger.warn("Unreadable QCStatements: " + e);
        }
        return false;
    }

    /** True when the subject's or the issuer's name holds the word "test". */
    public boolean isTestCertificate() {
        // Both names are searched, so anything issued by a "test" CA counts even with a plain
        // subject.
        return TEST.matcher(subject.format(false)).find() || TEST.matcher(issuer.format(false)).find();
    }

    /** Returns the profession of the admission extension, or null when there is none or it is unreadable. */
    public ProfessionInfo getProfessionInfo() {
        Extension admission = getExtension(AsnObjectId.ADMISSION);
        Extension generated = getExtension(AsnObjectId.DATE_OF_CERT_GEN);
        // A generation date without an admission extension still gives null.
        if (admission == null) return null;
        try {
            // The generation date is optional. Without it the profession gets a null date.
            Date date = generated == null ? null : ((AsnGeneralizedTime) AsnParser.parse(generated.getValue())).getDate();
            return new ProfessionInfo(admission.getValue(), date);
        } catch (IOException | ParseException | IllegalArgumentException | IndexOutOfBoundsException | ClassCastException e) {
            Logger.warn("Unreadable admission extension: " + e);
            return null;
        }
    }

    /** Prints subject, issuer, serial number and validity. */
    public String format(String prefix, boolean CR) {
        // When CR is false the opening brace gets no prefix. Inner lines are indented four more
        // spaces.
        String pre1 = prefix + "    ";
        return (CR ? prefix : "") + "{\n"
                + pre1 + "subject = " + subject + '\n'
                + pre1 + "issuer = " + issuer + '\n'
                + pre1 + "serialNumber = " + serialNumber + '\n'
                + pre1 + "notBefore = " + notBefore + '\n'
                + pre1 + "notAfter = " + notAfter + '\n'
                + prefix + "}";
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the full encoding, so two certificates with the same key but other
        // bytes differ.
        return o instanceof X509CertificateData && Arrays.equals(getEncoded(), ((X509CertificateData) o).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
