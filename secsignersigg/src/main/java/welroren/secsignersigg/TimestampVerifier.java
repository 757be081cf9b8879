package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Verifies an RFC 3161 time stamp: its message imprint against the time-stamped data or its
 * digest, the TSA's signature, and the TSA's certificate chain at the time of the stamp.
 */
public class TimestampVerifier {

    /** The provider of the CMS signature checks: of signatures, time stamps, evidence records and attribute certificates. */
    static final Provider PROVIDER = new BouncyCastleProvider();

    private final TimeStampToken token;
    private final X509CertificateHolder tsaCertificate;

    public TimestampVerifier(TimestampToken timestampToken) {
        token = timestampToken.getToken();
        // The signer identifier picks the TSA certificate among those in the token; the first
        // match is taken, and none leaves it null, which verify reports as a failure.
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        tsaCertificate = matches.isEmpty() ? null : matches.iterator().next();
    }

    /**
     * @param inputStream The DER encoded time stamp token.
     */
    public TimestampVerifier(InputStream inputStream) throws IOException, org.bouncycastle.tsp.TSPException {
        // Reads the stream to its end and leaves closing it to the caller.
        this(new TimestampToken(inputStream.readAllBytes()));
    }

    /** @return The hash algorithm of the message imprint. */
    public HashAlgorithmInfo getHashAlgorithm() {
        return new HashAlgorithmInfo(token.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
    }

    /** @return The TSA's certificate from the token, or null when the token does not hold it. */
    public X509CertificateData getSignerCertificate() {
        return null == tsaCertificate ? null : toCertificateData(tsaCertificate);
    }

    /** @return The time of the time stamp (genTime). */
    public Date getTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    /**
     * Verifies the time stamp and adds its report messages.
     *
     * @param data The time-stamped data, or null when only its digest is known.
     * @param digest The digest of the time-stamped data, used when data is null.
     * @param date The date of the verification.
     * @param chainValidator Validates the TSA's certificate chain at the time of the stamp.
     * @param messages Receives text lines about the check.
     * @param details Receives text lines with details of the token.
     * @param chain Receives the TSA's certificate chain, TSA first.
     * @param reportMessages Receives the VerificationMessages of the check.
     * @param toleranceSeconds How far the stamp's time may lie after date.
     * @param standalone True, if the time stamp is checked without a signature.
     * @param verifyMessageImprint False to leave the message imprint unchecked.
     * @return True, if the time stamp is valid.
     */
    public boolean verify(byte[] data, byte[] digest, Date date, CertificateChainValidator chainValidator, List messages, List details, List chain, List reportMessages, long toleranceSeconds, boolean standalone, boolean verifyMessageImprint) {
        TimeStampTokenInfo info = token.getTimeStampInfo();
        Date time = info.getGenTime();
        String tsaName = null == tsaCertificate ? "unknown TSA" : tsaCertificate.getSubject().toString();
        // Time and TSA are reported before any check, so they also appear for stamps that fail.
        reportMessages.add(new VerificationMessage(1041, time));
        reportMessages.add(new VerificationMessage(1042, tsaName));
        details.add("Time stamp " + info.getSerialNumber() + " of " + tsaName + (standalone ? " checked alone" : "") + ", policy " + info.getPolicy() + ", hash algorithm " + info.getHashAlgorithm().getAlgorithm().getId());
        // Checks run in order imprint, time, TSA; the first problem skips the later checks, so
        // only one problem is reported.
        String problem = verifyMessageImprint ? checkImprint(info, data, digest) : null;
        // With toleranceSeconds 60, a genTime up to 60000 ms after date still passes; exactly at
        // the limit passes too.
        if (null == problem && time.getTime() > date.getTime() + toleranceSeconds * 1000) {
            problem = "the time of the time stamp lies after " + date;
        }
        if (null == problem) {
            problem = verifyTsa(chainValidator, messages, details, chain, reportMessages);
        }
        if (null != problem) {
            reportMessages.add(new VerificationMessage(6042, problem));
            Logger.warning("Time stamp of " + tsaName + " at " + time + " is not valid: " + problem);
        }
        // One line is always added, valid or not.
        messages.add("Time stamp of " + tsaName + " at " + time + (null == problem ? ": valid" : ": not valid, " + problem));
        return null == problem;
    }

    /**
     * Compares the message imprint with the digest of data or, without data, with digest.
     * @return Why they differ, or null when they are equal.
     */
    private static String checkImprint(TimeStampTokenInfo info, byte[] data, byte[] digest) {
        byte[] expected;
        try {
            // With data the digest argument is ignored; an unsupported hash algorithm returns its
            // message as the problem.
            expected = null == data ? digest : digest(info.getHashAlgorithm(), data);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        // Neither data nor digest was given.
        if (null == expected) {
            return "the time-stamped data is not available to check the message imprint";
        }
        return Arrays.equals(expected, info.getMessageImprintDigest()) ? null : "the message imprint does not match the time-stamped data";
    }

    /**
     * Checks the TSA's signature and certificate chain.
     * @return Why the check failed, or null when it passed.
     */
    private String verifyTsa(CertificateChainValidator chainValidator, List messages, List details, List chain, List reportMessages) {
        if (null == tsaCertificate) {
            return "the token does not hold the TSA's certificate";
        }
        try {
            // Checks the signature, the ESS certificate identifier, the certificate's validity at
            // genTime and its time stamping extended key usage.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(tsaCertificate));
        } catch (Exception e) {
            return "the TSA's signature is not valid: " + e.getMessage();
        }
        List<X509CertificateData> certificates = new ArrayList<>();
        // A null selector takes every certificate in the token, so intermediates reach the chain
        // validator.
        for (X509CertificateHolder c : token.getCertificates().getMatches(null)) {
            certificates.add(toCertificateData(c));
        }
        // Added before validate so the chain can be built from the token's own certificates.
        chainValidator.addCertificates(certificates.toArray(new X509CertificateData[0]));
        // The chain is checked at genTime, not at the verification date; only status 1 passes.
        int status = chainValidator.validate(getSignerCertificate(), getTime(), messages, details, chain, reportMessages, false, false, false, null, false);
        return 1 == status ? null : "the TSA's certificate chain is not valid at the time of the stamp or does not end in a trust anchor";
    }

    /** Computes the digest of data with the given algorithm. */
    static byte[] digest(AlgorithmIdentifier algorithm, byte[]... data) {
        // Several arrays are digested as one, in argument order; an unknown algorithm throws
        // IllegalArgumentException.
        try {
            DigestCalculator calculator = new BcDigestCalculatorProvider().get(algorithm);
            try (OutputStream os = calculator.getOutputStream()) {
                for (byte[] d : data) {
                    os.write(d);
                }
            }
            return calculator.getDigest();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot compute a digest with " + algorithm.getAlgorithm() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Re-encodes the holder and reads it into X509CertificateData; either failure becomes an
     * IllegalArgumentException.
     */
    static X509CertificateData toCertificateData(X509CertificateHolder certificate) {
        try {
            return new X509CertificateData(certificate.getEncoded());
        } catch (IOException | ParseException e) {
            throw new IllegalArgumentException("Cannot read the certificate " + certificate.getSubject() + ": " + e.getMessage(), e);
        }
    }
}
