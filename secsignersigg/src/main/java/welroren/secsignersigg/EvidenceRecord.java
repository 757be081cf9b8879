package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.tsp.ArchiveTimeStamp;
import org.bouncycastle.asn1.tsp.ArchiveTimeStampChain;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;
import org.bouncycastle.tsp.ers.ERSException;

/**
 * An RFC 4998 evidence record: archive time stamps over a hash tree that holds the hash of the
 * preserved data, renewed by later archive time stamps.
 */
public class EvidenceRecord {

    private final ERSEvidenceRecord record;

    /**
     * Reads an evidence record.
     * @param inputStream The DER encoded EvidenceRecord.
     */
    public EvidenceRecord(InputStream inputStream) throws IOException, TSPException, ERSException {
        // The Bouncy Castle digest provider supplies the hash algorithms named in the record's
        // hash tree.
        record = new ERSEvidenceRecord(inputStream, new BcDigestCalculatorProvider());
    }

    /**
     * Verifies evidence records over a signature or, without a signature, over the content.
     *
     * @param evidenceRecords The records to verify.
     * @param signature The signature the records cover, or null.
     * @param index Not used.
     * @param o Not used.
     * @param content The content the records cover when signature is null.
     * @param o2 Not used.
     * @param o3 Not used.
     * @param chainValidator Validates the certificate chains of the archive time stamps' TSAs.
     * @param qualityLevel Not used.
     * @param messages Receives the VerificationMessages of the archive time stamps.
     * @return One result per record in the order of the records, or null when neither a signature
     *   nor content is given.
     */
    public static EvidenceRecordResult[] verify(EvidenceRecord[] evidenceRecords, byte[] signature, int index, Object o, byte[] content, Object o2, Object o3, CertificateChainValidator chainValidator, int qualityLevel, List messages) {
        // When both are given, the signature is covered, not the content.
        byte[] data = null != signature ? signature : content;
        if (null == data) {
            return null;
        }
        EvidenceRecordResult[] results = new EvidenceRecordResult[evidenceRecords.length];
        for (int i = 0; i < evidenceRecords.length; i++) {
            // Each record is verified on its own; one failing record does not stop the others, and
            // all add to the same messages list.
            results[i] = evidenceRecords[i].verify(data, chainValidator, messages);
        }
        return results;
    }

    /**
     * Checks that the first archive time stamp covers data, that each later one covers its
     * predecessor, and each archive time stamp's TSA signature and certificate chain.
     */
    private EvidenceRecordResult verify(byte[] data, CertificateChainValidator chainValidator, List messages) {
        // Declared outside the try so that a failure result still carries the time of the first
        // stamp read before the failure.
        Date first = null;
        try {
            // Throws when the hash of data is not in the record's tree; the catch below turns this
            // into an invalid result.
            record.validatePresent(new ERSByteData(data), new Date());
            // Checks the record's archive time stamps against the signing certificate carried in
            // the record itself.
            record.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TimestampVerifier.PROVIDER).build(record.getSigningCertificate()));
            List lines = new ArrayList();
            // Chains and stamps are walked in record order, so first is the time of the first
            // stamp of the first chain.
            for (ArchiveTimeStampChain chain : record.toASN1Structure().getArchiveTimeStampSequence().getArchiveTimeStampChains()) {
                for (ArchiveTimeStamp ats : chain.getArchiveTimestamps()) {
                    TimestampVerifier verifier = new TimestampVerifier(new TimestampToken(ats.getTimeStamp()));
                    if (null == first) {
                        first = verifier.getTime();
                    }
                    // The message imprints are the hash tree roots checked above.
                    if (!verifier.verify(null, null, new Date(), chainValidator, lines, lines, new ArrayList(), messages, 60L, false, false)) {
                        // The first invalid stamp ends the check; later stamps are not looked at.
                        return new EvidenceRecordResult(false, first, "The archive time stamp of " + verifier.getTime() + " is not valid.");
                    }
                }
            }
            return new EvidenceRecordResult(true, first, null);
        } catch (Exception e) {
            // Any exception becomes an invalid result with its message, so nothing propagates to
            // the caller.
            Logger.logException(e);
            return new EvidenceRecordResult(false, first, e.getMessage());
        }
    }
}
