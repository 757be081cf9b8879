/*
 * Verifies one signature, which may be a PDF signature, a whole PDF document, a parsable signature
 * or CMS, together with any evidence records and time stamps. It then checks the signer's
 * certificate chain and revocation, and returns an integer result code with plain messages,
 * details and an ordered list of coded report messages in a VerificationResult. verifyDetailed
 * works in a fixed order: evidence records, format detection and container metadata, archive V3,
 * content and signature time stamps, and only then the signer chain, so the signer is checked at
 * the date the earlier steps left last. verify is a shorter entry that fills the extra options
 * with null or false, and validateSigner and validateSignerChain compute key usage, chain status
 * and trust level for a certificate. generateHtmlReport renders a report message list as an HTML
 * page, and appendReportMessages merges one report into another for multi-page output.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import welroren.secpki.bo.CertificateCheckResult;

public class SignatureVerifier
{
    /**
     * Delegates to verifyDetailed with no guessed message digest, CRL source, certificate check
     * result or trusted-list result, and with locallyPullOcspResponse, taintSettings and
     * signatureOrigin all false. Through this entry no certificate summary messages are produced,
     * and the 6030 and 6051 overrides that those flags drive cannot occur.
     */
    public static VerificationResult verify(ValidatorFactory factory, byte[] signature, SignatureContainer signatureObject, String fileName, byte[] signedContent, DetachedContent contentTimestampInfo, String description, byte[] archiveTimestamp, byte[] contentTimestamp, byte[][] evidenceRecords, int qualityLevel, OcspResponseSource ocspSource, boolean qualifiedOcsp, boolean lenientOcspVerification, int index, String jcaProviderCode, X509CertificateData[] signerCerts, boolean allowIssuerNotFound, Long timeoutMillis, boolean forQualifiedSignature, boolean requireSealCertificateIndicator, boolean verifyMessageImprint, Date currentDate, Connection customDatabase)
    {
        return verifyDetailed(factory, signature, signatureObject, fileName, signedContent, contentTimestampInfo, null, description, archiveTimestamp, contentTimestamp, evidenceRecords, qualityLevel, ocspSource, qualifiedOcsp, lenientOcspVerification, null, null, index, jcaProviderCode, signerCerts, allowIssuerNotFound, timeoutMillis, false, null, false, false, forQualifiedSignature, requireSealCertificateIndicator, verifyMessageImprint, currentDate, customDatabase);
    }

    /**
     * Exceptions raised inside the main try block never escape; they become a negative or
     * exception-supplied result code, and the report is still assembled from whatever messages
     * were collected before the failure. index selects which signature in the container is
     * examined and is passed to every container query.
     */
    public static VerificationResult verifyDetailed(ValidatorFactory factory, byte[] signature, SignatureContainer signatureObject, String fileName, byte[] signedContent, DetachedContent contentTimestampInfo, byte[] guessedMessageDigest, String description, byte[] archiveTimestamp, byte[] contentTimestamp, byte[][] evidenceRecords, int qualityLevel, OcspResponseSource ocspSource, boolean qualifiedOcsp, boolean lenientOcspVerification, CrlSource crlSource, CertificateCheckResult certificateCheckResult, int index, String jcaProviderCode, X509CertificateData[] signerCertificates, boolean allowIssuerNotFound, Long timeoutMillis, boolean locallyPullOcspResponse, Boolean trustedListsTrusted, boolean taintSettings, boolean signatureOrigin, boolean forQualifiedSignature, boolean requireSealCertificateIndicator, boolean verifyMessageImprint, Date currentDate, Connection customDatabase)
    {
        // Stays -1 when no branch below assigns it. For example, external signer certificates
        // given without a signature, allowIssuerNotFound true and a chain that is not trusted
        // leave it at -1, which the default case maps to 6022 at the end.
        int result = -1;
        // Collects summary lines that end up at the very top of the report: the certificate
        // summary messages and, at the end, the signer's revocation status message.
        List statusMessages = new ArrayList();
        // Set only for a non-conforming PDF document, and then placed in its own separator-framed
        // block above the signature messages.
        VerificationMessage conformanceMessage = null;
        List reportMessages = new ArrayList();
        // Holds the revocation status of the signer certificate itself. It is taken from the OCSP
        // or CRL messages for the first chain element, or is 5006 when no such check ran.
        VerificationMessage statusMessage = null;
        List signatureMessages = new ArrayList();
        // Stays null unless at least one evidence record is passed, which is how the report
        // assembly knows whether to add an evidence record section.
        List evidenceRecMessages = null;
        // Each of these three lists holds one message list per time stamp in token order; they are
        // appended to the very end of the report.
        LinkedList signatureTimestampMsgsLists = new LinkedList();
        LinkedList contentTimestampMsgsLists = new LinkedList();
        LinkedList v3TimestampMsgsLists = new LinkedList();
        // Becomes true only when a valid evidence record carries a first time stamp earlier than
        // the moment of verification; it decides between results 11 and 12 when no signer
        // certificate is found.
        boolean pointInTimeProven = false;
        // messages takes readable text lines and details takes dumps; the helper calls fill both
        // as well as this method, and both are returned alongside the coded report.
        List messages = new ArrayList();
        List details = new ArrayList();

        String exceptionMessage = null;
        // Keeps the parsed OCSP response of the signer certificate itself, the first chain
        // element, for the returned result.
        OcspResponse ocspResult = null;
        // Tri-state: null means the signed content was never compared, and true forces the
        // signature invalid and can lead to result -4.
        Boolean contentDiffers = null;
        // These two flags are set only by the trusted-list and policy-indicator checks; each
        // replaces the final result message through the overrides that follow the switch.
        boolean isQualifiedSigNotCQFulfilled = false;
        boolean isSealPolicyNotFulfilled = false;
        SignerCheckResult signerCheck = null;
        try
        {
            Date earliestEvidenceRecordDate = null;
            // A null array counts as zero records and skips the evidence record step; an empty
            // non-null array is skipped here too, but still routes the code into the signature
            // branch below.
            int countEvidenceRecords = null == evidenceRecords ? 0 : evidenceRecords.length;
            if (countEvidenceRecords > 0)
            {
                boolean isPlural = countEvidenceRecords > 1;
                // Example: three records log "Utilizing 3 evidence records ...", while a single
                // record logs "Utilizing an evidence record ...".
                String msg = "Utilizing " + (isPlural ? Integer.toString(countEvidenceRecords) : "an") + " evidence record" + (isPlural ? "s" : "") + " for signature verification.";
                Logger.info(msg);
                evidenceRecMessages = new ArrayList();
                evidenceRecMessages.add(new VerificationMessage(2008));
                try
                {
                    // Every record is parsed before any verification, so one record that cannot be
                    // parsed throws to the catch below and all records are ignored.
                    EvidenceRecord[] parsedEvidenceRecords = new EvidenceRecord[countEvidenceRecords];
                    for (int i = 0; i < countEvidenceRecords; i++)
                    {
                        byte[] evRecRepresentation = evidenceRecords[i];
                        parsedEvidenceRecords[i] = new EvidenceRecord(new ByteArrayInputStream(evRecRepresentation));
                    }
                    // Records are checked against the signature bytes when they are present; only
                    // when signature is null is signedContent passed instead.
                    EvidenceRecordResult[] er_verif_results = EvidenceRecord.verify(parsedEvidenceRecords, signature, index, null, null != signature ? null : signedContent, null, null, factory.getChainValidator(timeoutMillis, customDatabase), qualityLevel, evidenceRecMessages);
                    // A null array means the records as a whole could not be evaluated, and no
                    // date is taken from them.
                    if (null == er_verif_results)
                    {
                        Logger.warning("Evidence record" + (isPlural ? "s are" : " is") + " not sufficient for signature validation.");
                        evidenceRecMessages.add(new VerificationMessage(6028));
                    }
                    else
                    {
                        // Starts at the current time and only moves earlier, so it ends as the
                        // earliest first time stamp among valid records. Example: valid records
                        // stamped at T1 and T2, with T1 before T2 and both in the past, leave T1.
                        // If no valid record has a past date, the value stays at the current time
                        // and no point in time is claimed.
                        earliestEvidenceRecordDate = new Date();
                        boolean anyPointInTimeInEvidenceRecordFound = false;
                        for (int i = 0; i < countEvidenceRecords; i++)
                        {
                            EvidenceRecordResult er_verif_result = er_verif_results[i];
                            // An invalid record is skipped with its own 6028 message, so one bad
                            // record does not discard the dates of the others.
                            if (er_verif_result.isValid())
                            {
                                Date pitInER = er_verif_result.getFirstTimestampDate();
                                if ((null != pitInER) && pitInER.before(earliestEvidenceRecordDate))
                                {
                                    earliestEvidenceRecordDate = pitInER;
                                    anyPointInTimeInEvidenceRecordFound = true;
                                }
                            }
                            else
                            {
                                Logger.warning("Evidence record could not be validated and will be ignored: " + er_verif_result.getErrorMessage());
                                evidenceRecMessages.add(new VerificationMessage(6028));
                            }
                        }
                        if (anyPointInTimeInEvidenceRecordFound)
                        {
                            // Uses 4009 when there is neither a raw signature nor a container,
                            // because the records were then checked against signedContent;
                            // otherwise it uses 4005.
                            boolean noSignature = (null == signature && null == signatureObject);
                            Logger.notice("Evidence record " + (isPlural ? "s" : "") + " validate signature. Setting the algorithm validity check date for the signature to the date of the first archive timestamp: " + earliestEvidenceRecordDate);
                            evidenceRecMessages.add(new VerificationMessage(noSignature ? 4009 : 4005, earliestEvidenceRecordDate));
                            pointInTimeProven = true;
                        }
                    }
                }
                catch (Exception evidenceRecE)
                {
                    // Any failure while parsing or verifying records is logged and reduced to one
                    // 6028 message, and the rest of the verification continues without the
                    // evidence record results.
                    Logger.logException(evidenceRecE);
                    Logger.warning("Evidence record(s) could not be validated and will be ignored: " + evidenceRecE.getMessage());
                    evidenceRecMessages.add(new VerificationMessage(6028));
                }
            }
            X509CertificateData signerCertificate = null;
            Boolean signatureValid = null;
            boolean verifierError = false;
            byte[] detachedContent = null;
            // The date at which the signer chain and signer revocation are checked. It starts as
            // currentDate and is then overwritten in turn by the container's signing time, by a
            // valid standalone content time stamp and by each valid signature time stamp, so the
            // last of these that applies wins.
            Date dateOfOuterTimestamp = currentDate;

            // Format detection order matters: a PDF signature is tested first, then a whole PDF
            // document, then a parsable signature, and anything else falls through to CMS
            // handling.
            boolean isPDFSignature = StringUtil.isPdfSignature(signature);
            boolean pdfDocument = null != signature && StringUtil.isPdfDocument(signature);
            boolean parsableSignature = StringUtil.isParsableSignature(signature, null);
            boolean standalone = false;
            String verifierErrorMessage = "";
            // With neither a signature nor evidence records there is nothing to verify
            // cryptographically. The signature therefore counts as valid, and only the first
            // externally supplied certificate, if any, is checked as the signer.
            if (null == signature && null == evidenceRecords)
            {
                if (signerCertificates == null)
                {
                    signerCertificate = null;
                }
                else
                {
                    // Only the first certificate is used; an empty array throws here and ends in
                    // the generic catch with result -2.
                    signerCertificate = signerCertificates[ 0 ];
                }
                signatureValid = true;
            }
            else
            {
                if (isPDFSignature)
                {
                    // A container supplied by the caller is kept as it is, and one is built from
                    // the bytes only when none was given; the same pattern repeats for each
                    // format.
                    if (null == signatureObject)
                    {
                        signatureObject = new PdfSignatureContainer( signature );
                    }
                    if( signedContent != null )
                    {
                        // For PDFs the signed content is compared with the full signature bytes,
                        // so any byte difference marks the content as changed.
                        contentDiffers = !Arrays.equals( signedContent, signature );
                    }
                }
                else if (pdfDocument)
                {
                    if (null == signatureObject)
                    {
                        signatureObject = new PdfDocumentContainer( signature);
                    }
                    // A PDF document that does not conform only records message 5011 for the
                    // report head, and verification continues.
                    if (!((PdfDocumentContainer) signatureObject).isConforming())
                    {
                        conformanceMessage = new VerificationMessage(5011);
                    }
                    if( signedContent != null )
                    {
                        contentDiffers = !Arrays.equals( signedContent, signature );
                    }
                }
                else if (parsableSignature)
                {
                    if (null == signatureObject)
                    {
                        signatureObject = new ParsedSignatureContainer(SignatureParser.parse(signature), jcaProviderCode);
                    }
                }
                else
                {
                    if (null == signatureObject)
                    {
                        // A null signature leaves no container, which makes the rest of the run
                        // standalone, driven by time stamps and evidence records.
                        signatureObject = signature == null ? null : new CmsSignatureContainer(signature);
                    }
                    // Only this CMS branch treats signedContent as detached content. For the other
                    // formats detachedContent stays null, which changes the SHA-256 input and the
                    // enveloping content comparison later on.
                    detachedContent = signedContent;
                }
                if (signatureObject != null)
                {
                    signatureMessages.add(new VerificationMessage(2000));
                    if (null != fileName)
                    {
                        signatureMessages.add(new VerificationMessage(1006, fileName));
                    }
                    String signingReason = signatureObject.getSigningReason( index );
                    if (null != signingReason)
                    {
                        signatureMessages.add(new VerificationMessage(1014, signingReason));
                    }
                    String signingLocation = signatureObject.getSigningLocation(index);
                    if (null != signingLocation)
                    {
                        signatureMessages.add(new VerificationMessage(1019, signingLocation));
                    }
                }
                if( null != description )
                {
                    signatureMessages.add( new VerificationMessage( 1005, description ) );
                }
                // standalone is fixed here, before any time stamp is read, and is passed to every
                // time stamp verification.
                standalone = signatureObject == null;
                if( !standalone )
                {
                    // A missing signing time falls back to currentDate and is reported as 1001
                    // paired with 5002 instead of a date.
                    dateOfOuterTimestamp = signatureObject.getSigningTime( index );
                    if (null == dateOfOuterTimestamp)
                    {
                        dateOfOuterTimestamp = currentDate;
                        signatureMessages.add(new VerificationMessage(1001, 5002));
                    }
                    else
                    {
                        signatureMessages.add(new VerificationMessage(1001, dateOfOuterTimestamp));
                    }
                    if (signatureObject.hasSignatureForm(index))
                    {
                        signatureMessages.add(new VerificationMessage(1025, signatureObject.getSignatureForm(index)));
                    }
                    String policyIdentifier = signatureObject.getPolicyIdentifier( index );
                    if (null != policyIdentifier)
                    {
                        signatureMessages.add(new VerificationMessage(1026, policyIdentifier));
                    }
                    String integrityStatusText = signatureObject.getIntegrityStatus( index );
                    if (null != integrityStatusText)
                    {
                        signatureMessages.add(new VerificationMessage(1027, integrityStatusText));
                    }
                }
                // Records the actual moment of verification, independent of currentDate.
                signatureMessages.add(new VerificationMessage(1007, new Date()));
                if (null != signerCertificates)
                {
                    for (int i = 0; i < signerCertificates.length; i++)
                    {
                        // External certificates can only be used when a container exists. They are
                        // added before getSignerCertificate is called.
                        if (signatureObject == null)
                        {
                            Logger.warning("External signer's certificate ignored as no signature was provided.");
                        }
                        else
                        {
                            signatureObject.addCertificate(signerCertificates[i]);
                        }
                    }
                }
                if (signatureObject != null)
                {
                    signerCertificate = signatureObject.getSignerCertificate(index);
                }
            }

            if (null != signatureObject)
            {
                // Archive time stamps V3 are verified, but their outcome only shapes their own
                // message list; it never changes signatureValid or result.
                TimestampToken[] archiveTimestampsV3 = signatureObject.getArchiveTimestampsV3( index );
                if (null != archiveTimestampsV3)
                {
                    TimestampToken tsInfoV3;
                    for (int i = 0; i < archiveTimestampsV3.length; i++)
                    {
                        boolean integrityStatus;
                        tsInfoV3 = archiveTimestampsV3[i];
                        List v3Messages = new ArrayList();
                        // The list is registered before it is filled, which keeps the report order
                        // equal to token order even when a token is skipped.
                        v3TimestampMsgsLists.add(v3Messages);
                        // Without signed content, only 5010 is recorded for this token, and none
                        // of the heading messages are prepended.
                        if (null == signedContent)
                        {
                            Logger.warning("Cannot validate the archive time stamp V3 since the signed content is not available.");
                            v3Messages.add(new VerificationMessage(5010));
                        }
                        else
                        {
                            // The hash index check comes first; if it fails, the token itself is
                            // not verified at all.
                            if (!signatureObject.isAtsHashIndexValid(index, i))
                            {
                                integrityStatus = false;
                                Logger.warning("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. That means a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
                                v3Messages.add(new VerificationMessage(6044));
                            }
                            else
                            {
                                TimestampVerifier tsDataObject = new TimestampVerifier(tsInfoV3);
                                byte[] timestampedContent = null;
                                // The content argument stays null, and the token is checked
                                // against the data the container rebuilds from signedContent for
                                // token i of the selected signature.
                                byte[] messageImprint = signatureObject.getArchiveTimestampV3Data(i, signedContent, index);
                                ArrayList timestampChain = new ArrayList();
                                // Verified at the current time, not at dateOfOuterTimestamp. Chain
                                // messages and result messages go to the shared messages and
                                // details lists, and report messages go to this token's own list.
                                integrityStatus = tsDataObject.verify( timestampedContent, messageImprint, new Date(), factory.getChainValidator(timeoutMillis, customDatabase), messages, details, timestampChain, v3Messages, 60L, standalone, verifyMessageImprint);
                            }
                            // Inserting at position 0 in reverse order builds the head 2018, then
                            // 4010 or 6045, then 14, ahead of whatever verify added. Content and
                            // signature time stamps use the same pattern.
                            v3Messages.add(0, new VerificationMessage(14));
                            v3Messages.add(0, new VerificationMessage(integrityStatus ? 4010 : 6045));
                            v3Messages.add(0, new VerificationMessage(2018));
                        }
                    }
                }
            }

            // Content time stamps come from the container first and then from the separately
            // passed contentTimestamp, which is always last in the list.
            LinkedList contentTimestamps = new LinkedList();
            if (null != signatureObject)
            {
                TimestampToken[] contentTimestampTokens = signatureObject.getContentTimestamps(index);
                if (null != contentTimestampTokens)
                {
                    for (int i = 0; i < contentTimestampTokens.length; i++)
                    {
                        contentTimestamps.add(new TimestampVerifier(contentTimestampTokens[i]));
                    }
                }
            }
            if (null != contentTimestamp)
            {
                contentTimestamps.add(new TimestampVerifier(new ByteArrayInputStream(contentTimestamp)));
            }

            // Starts true and is ANDed with each token, so one failed content time stamp makes it
            // false. It only decides the result when an external contentTimestamp was passed.
            boolean contentTimestampsValid = true;
            for (TimestampVerifier tsDataObject: (LinkedList<TimestampVerifier>) contentTimestamps)
            {
                List timestampMessages = new ArrayList();
                contentTimestampMsgsLists.add(timestampMessages);
                // guessedMessageDigest is used only when signedContent is missing; when content is
                // present, contentDigest stays null and the content bytes are passed instead.
                byte contentDigest[] = null == signedContent ? guessedMessageDigest : null;
                byte[] timestampedContent = signedContent;
                // An enveloping container timestamps its encapsulated content rather than
                // signedContent.
                if( signatureObject != null && signatureObject.isEnveloping())
                {
                    timestampedContent = signatureObject.getEncapsulatedContent(index);
                }
                // Last fallback: with no content and no guessed digest, the digest comes from
                // contentTimestampInfo. When none is stored, it is computed with the token's own
                // hash algorithm and written back, so later tokens and the later verifyDetached
                // call, which receives the same object, see a digest.
                if (null == signedContent && null == contentDigest && null != contentTimestampInfo)
                {
                    contentDigest = contentTimestampInfo.getDigest();
                    if( null == contentDigest)
                    {
                        HashAlgorithmInfo tstAlgorithmIdentifier = tsDataObject.getHashAlgorithm();
                        if( null == tstAlgorithmIdentifier)
                        {
                            // This exception is thrown past every per-token handler, so it ends
                            // the whole verification in the outer catch.
                            throw new VerificationException("Content time stamp has no algorithm identifier.");
                        }
                        Digest digest = DigestFactory.create(tstAlgorithmIdentifier.getOid());
                        digest.update(contentTimestampInfo.getContent());
                        contentDigest = digest.digest();
                        contentTimestampInfo.setDigest(contentDigest);
                    }
                }
                ArrayList timestampChain = new ArrayList();
                boolean integrityStatus = tsDataObject.verify( timestampedContent, contentDigest, new Date(), factory.getChainValidator(timeoutMillis, customDatabase), messages, details, timestampChain, timestampMessages, 60L, standalone, verifyMessageImprint);
                contentTimestampsValid &= integrityStatus;
                // In the standalone case the time stamp's signer becomes the certificate checked
                // later; with several tokens, the last one processed wins, whether it is valid or
                // not.
                if (null == signatureObject)
                {
                    signerCertificate = tsDataObject.getSignerCertificate();
                }
                // Only a valid standalone content time stamp moves the check date.
                if (integrityStatus && null == signatureObject)
                {
                    dateOfOuterTimestamp = tsDataObject.getTime();
                }
                timestampMessages.add( 0, new VerificationMessage( 14 ) );
                timestampMessages.add( 0, new VerificationMessage( integrityStatus ? 4008 : 6041 ) );
                timestampMessages.add( 0, new VerificationMessage( 2019 ) );
            }

            LinkedList signatureTimestamps = new LinkedList();
            if (null != signatureObject)
            {
                // Runs parallel to signatureTimestamps: each verifier has one entry holding the
                // bytes that its token covers, and the entries are taken off in the same order
                // during verification.
                LinkedList timestampedData = new LinkedList();
                {
                    TimestampToken[] signatureTimestampTokens = signatureObject.getSignatureTimestamps(index);
                    if (null != signatureTimestampTokens)
                    {
                        for (int i = 0; i < signatureTimestampTokens.length; i++)
                        {
                            signatureTimestamps.add(new TimestampVerifier(signatureTimestampTokens[i]));
                            // Time stamps on the container signature cover the signature value of
                            // the selected signer.
                            timestampedData.add(signatureObject.getSignatureValue(index));
                        }
                    }
                    if (null != archiveTimestamp)
                    {
                        // The external archiveTimestamp is added last and covers the whole raw
                        // signature.
                        signatureTimestamps.add(new TimestampVerifier(new ByteArrayInputStream(archiveTimestamp)));
                        timestampedData.add(signature);
                    }
                }

                for (TimestampVerifier tsDataObject: (LinkedList<TimestampVerifier>) signatureTimestamps)
                {
                    // removeFirst keeps the pairing intact, since both lists received exactly one
                    // entry per token above.
                    byte[] timestampedBytes = (byte[]) timestampedData.removeFirst();
                    List timestampMessages = new ArrayList();
                    signatureTimestampMsgsLists.add( timestampMessages );
                    byte contentDigest[] = null;
                    ArrayList timestampChain = new ArrayList();
                    boolean integrityStatus = tsDataObject.verify( timestampedBytes, contentDigest, new Date(), factory.getChainValidator(timeoutMillis, customDatabase), messages, details, timestampChain, timestampMessages, 60L, standalone, verifyMessageImprint);
                    // Each valid token overwrites the check date. So when a container time stamp
                    // and an external archive time stamp are both valid, the archive one, added
                    // last, decides.
                    if (integrityStatus)
                    {
                        dateOfOuterTimestamp = tsDataObject.getTime();
                    }
                    timestampMessages.add( 0, new VerificationMessage( 14 ) );
                    timestampMessages.add( 0, new VerificationMessage( integrityStatus ? 4002 : 6020 ) );
                    timestampMessages.add( 0, new VerificationMessage( 2001 ) );
                }
            }

            if( null != signerCertificate )
            {
                // Private lists keep the chain validation output apart, so it can be merged after
                // the signature summary and the PDF entries; a retry appends to the same lists.
                List signerMessages          = new ArrayList();
                List signerDetails = new ArrayList();
                List signerReportMessages         = new ArrayList();

                signerCheck = validateSignerChain( signerCertificate, signatureObject, index, factory, forQualifiedSignature, requireSealCertificateIndicator, locallyPullOcspResponse, trustedListsTrusted, taintSettings, signatureOrigin, dateOfOuterTimestamp, timeoutMillis, signerMessages, signerDetails, signerReportMessages, customDatabase);
                // A chain status of -1 triggers one retry when trusted-list checking is on and
                // retrying is allowed; validateSigner passes null as the trusted-list result. The
                // lists are not cleared, so the report keeps the output of both attempts.
                if ((signerCheck.getChainStatus() == -1) && factory.isTrustedListCheckEnabled() && factory.isRetryAllowed())
                {
                    signerCheck = validateSigner( signerCertificate, signatureObject, index, factory, forQualifiedSignature, requireSealCertificateIndicator, locallyPullOcspResponse, taintSettings, signatureOrigin, dateOfOuterTimestamp, timeoutMillis, signerMessages, signerDetails, signerReportMessages, customDatabase);
                }

                if( null != signature )
                {
                    // When the signer check marks the nonce as optional, message imprint checking
                    // is switched off for the remaining checks. The time stamps above were already
                    // verified with the original flag.
                    if( signerCheck.isNonceOptional() )
                        verifyMessageImprint = false;

                    // Example: verifyMessageImprint true with an unqualified certificate from a
                    // qualified provider gives true, while verifyMessageImprint false always gives
                    // false.
                    boolean qualifiedChecks = verifyMessageImprint & (signerCertificate.isQualified() || signerCheck.isQualifiedProvider());
                    // When qualifiedChecks is false, label 10270006 followed by a space is spliced
                    // between each pair of the three label parts of the log line.
                    String not = (qualifiedChecks) ? "" : (LabelResources.getLabel(10270006) + " ");
                    String message = LabelResources.getLabel(13000086) + not + LabelResources.getLabel(13000087) + not + LabelResources.getLabel(13000088);
                    Logger.info( message );
                    try
                    {
                        Digest algorithm = null;
                        try {
                            // The algorithm name is informational only, so a failure is logged
                            // and ignored.
                            algorithm = signatureObject.getSignatureAlgorithm(index);
                        }
                        catch (Exception getAlgorithmException)
                        {
                            Logger.warning("unable to get signing algorithm: " + getAlgorithmException.getMessage());
                        }
                        // Message 32 gets a second code for each format; only for CMS does that
                        // code differ between the enveloping and detached paths.
                        if( signatureObject.isEnveloping() )
                        {
                            if( isPDFSignature )
                                signatureMessages.add(new VerificationMessage( 32, 34 ) );
                            else if( pdfDocument )
                                signatureMessages.add(new VerificationMessage( 32, 37 ) );
                            else if( parsableSignature )
                                signatureMessages.add(new VerificationMessage( 32, 36 ) );
                            else
                                signatureMessages.add(new VerificationMessage( 32, 31 ) );
                            byte envelopedContent[] = signatureObject.getContent();
                            // Reports -1 as the size when the container has no content.
                            signatureMessages.add(new VerificationMessage( 1008, Integer.toString(null == envelopedContent ? -1 : envelopedContent.length ) ) );
                            if (algorithm != null)
                                signatureMessages.add( new VerificationMessage( 1015, algorithm.getName() ) );

                            // earliestEvidenceRecordDate is null unless the evidence record
                            // verification returned results; in that case it is the earliest
                            // proven date, or the current time.
                            boolean envelopingValid = signatureObject.verifyEnveloping( index, earliestEvidenceRecordDate, factory.getChainValidator(timeoutMillis, customDatabase), qualifiedChecks, false, signatureMessages );
                            // In this branch signatureValid is still null, since only the branch
                            // without a signature sets it, so the verifier's result is taken.
                            if( null == signatureValid )
                                signatureValid = Boolean.valueOf( envelopingValid );
                        }
                        else
                        {
                            if( isPDFSignature )
                                signatureMessages.add(new VerificationMessage( 32, 34 ) );
                            else if( pdfDocument )
                                signatureMessages.add(new VerificationMessage( 32, 37 ) );
                            else if( parsableSignature )
                                signatureMessages.add(new VerificationMessage( 32, 36 ) );
                            else
                                signatureMessages.add(new VerificationMessage( 32, 30 ) );
                            if (null != detachedContent)
                                signatureMessages.add(new VerificationMessage(1008, Integer.toString(detachedContent.length)));
                            if( algorithm != null )
                                signatureMessages.add(new VerificationMessage(1015, algorithm.getName() ) );

                            // detachedContent is null for PDF and parsable signatures;
                            // contentTimestampInfo and guessedMessageDigest are passed for the
                            // case without content.
                            boolean detachedValid = signatureObject.verifyDetached( index, detachedContent, contentTimestampInfo, guessedMessageDigest, null, earliestEvidenceRecordDate, qualifiedChecks, signatureMessages );
                            if( null == signatureValid )
                                signatureValid = Boolean.valueOf( detachedValid );
                        }
                    }
                    catch( VerifierException pe )
                    {
                        // A VerifierException marks the signature invalid and keeps its text. That
                        // text is appended to the summary line, and the exception selects result
                        // 10 when nothing earlier in the result chain matches.
                        signatureValid = false;
                        verifierError = true;
                        verifierErrorMessage = pe.getMessage();
                    }
                    try
                    {
                        // SHA-256 is computed over detachedContent for CMS and over the full
                        // signature bytes for the other formats, then shown beside the container's
                        // signed data digest. For CMS without detached content, it is the digest
                        // of no input.
                        Digest sha256 = new Sha256Digest();
                        if (!isPDFSignature && !parsableSignature && !pdfDocument)
                        {
                            if (detachedContent != null)
                                sha256.update(detachedContent);
                        }
                        else
                        {
                            if (signature != null)
                                sha256.update(signature);
                        }
                        byte[] computedDigest = sha256.digest();
                        byte[] signedDataDigest = signatureObject.getSignedDataDigest(index);
                        signatureMessages.add(new VerificationMessage(1051, HexUtil.toHex( signedDataDigest ) ) );
                        signatureMessages.add(new VerificationMessage(1050, HexUtil.toHex( computedDigest ) ) );
                    }
                    catch (ParseException e)
                    {
                        Logger.logException(e);
                        signatureValid = false;
                    }
                    if (certificateCheckResult != null)
                    {
                        int summaryCode = -1;
                        // isQualified may return null, which counts as not qualified.
                        boolean isQualified = (null != certificateCheckResult.isQualified()) && certificateCheckResult.isQualified();
                        boolean privateKeyInQSCD = isQualified && certificateCheckResult.isPrivKeyInQualifiedSignatureCreationDevice();
                        boolean isSeal = certificateCheckResult.isSeal();
                        // Example: qualified, with the key in a qualified device and not a seal,
                        // gives 1052; a qualified seal without such a device gives 1054; an
                        // unqualified non-seal gives 1057.
                        if (privateKeyInQSCD)
                        {
                            summaryCode = isSeal ? 1053 : 1052;
                        }
                        else if (isQualified)
                        {
                            summaryCode = isSeal ? 1054 : 1055;
                        }
                        else
                        {
                            summaryCode = isSeal ? 1056 : 1057;
                        }
                        VerificationMessage summaryMessage = new VerificationMessage(summaryCode);
                        // Each summary message gets a color string; in every pair, the first
                        // branch uses one value and the alternative branch a second.
                        summaryMessage.setColor("c8fdcd");
                        statusMessages.add(summaryMessage);

                        if (certificateCheckResult.isVisibleContentChanged() == false)
                        {
                            summaryMessage = new VerificationMessage(1063);
                            summaryMessage.setColor("c8fdcd");
                            statusMessages.add(summaryMessage);
                        }
                        else
                        {
                            summaryMessage = new VerificationMessage(1064);
                            summaryMessage.setColor("dce455");
                            statusMessages.add(summaryMessage);
                        }

                        if (certificateCheckResult.isEidasTrustedListUsed())
                        {
                            summaryMessage = new VerificationMessage(1058);
                            summaryMessage.setColor("c8fdcd");
                            statusMessages.add(summaryMessage);
                        }
                        else
                        {
                            summaryMessage = new VerificationMessage(1059);
                            summaryMessage.setColor("dce455");
                            statusMessages.add(summaryMessage);
                        }
                        if (certificateCheckResult.isOcspRespFromSigUsed() == true)
                        {
                            summaryMessage = new VerificationMessage(1060);
                            summaryMessage.setColor("c8fdcd");
                            statusMessages.add(summaryMessage);
                        }
                        if (certificateCheckResult.isCertChainFoundInSig() == true)
                        {
                            summaryMessage = new VerificationMessage(1061);
                            summaryMessage.setColor("c8fdcd");
                            statusMessages.add(summaryMessage);
                        }
                        // 1062 is only ever added together with both 1060 and 1061, never alone.
                        if ((certificateCheckResult.isOcspRespFromSigUsed() == true) && (certificateCheckResult.isCertChainFoundInSig() == true))
                        {
                            summaryMessage = new VerificationMessage(1062);
                            summaryMessage.setColor("c8fdcd");
                            statusMessages.add(summaryMessage);
                        }
                    }
                }

                // A null signatureValid, as in the standalone path, counts as failed.
                boolean signatureVerificationOK = signatureValid != null && signatureValid.booleanValue();
                String result_of_the_signature_verification = (signatureVerificationOK) ? LabelResources.getLabel(90000076) : LabelResources.getLabel(10270002);
                // The signer's common name is framed by two labels. The error text is appended
                // only on failure, and it is empty unless a VerifierException occurred.
                String result_of_the_signature_verification_of_signer = result_of_the_signature_verification + LabelResources.getLabel(10050010) + signerCertificate.getSubject().getCommonName() + LabelResources.getLabel(10050011);
                String result_of_the_signature_when_successful_or_failed_with_error_message = signatureVerificationOK ? "" : (" " + verifierErrorMessage);
                messages.add(result_of_the_signature_verification_of_signer + result_of_the_signature_when_successful_or_failed_with_error_message );
                if (null != signature)
                {
                    // CMS containers contribute a structured dump, and other containers their
                    // toString text.
                    if( signatureObject instanceof CmsSignatureContainer)
                        details.add(((CmsSignatureContainer) signatureObject).dump("", false, false));
                    else
                        details.add(signatureObject.toString());
                    try
                    {
                        // A failing consistency check marks the signature invalid and adds 6040
                        // with the exception text, without aborting.
                        signatureObject.checkConsistency();
                    }
                    catch (Exception e)
                    {
                        signatureValid = false;
                        String exceptionMessageFull = LabelResources.getLabel(60006040) + " " + e.getMessage();
                        messages.add(exceptionMessageFull);
                        signatureMessages.add( new VerificationMessage( 6040, e.getMessage() ) );
                    }
                    // For enveloping CMS with detached content supplied, the two contents are
                    // compared, replacing any earlier comparison; PDF signatures keep the
                    // comparison made during format detection.
                    if( signatureObject.isEnveloping() && detachedContent != null && !isPDFSignature )
                    {
                        contentDiffers = !Arrays.equals( detachedContent, signatureObject.getContent() );
                    }
                    if( null != contentDiffers )
                    {
                        // Changed content forces the signature invalid, so the valid-result
                        // branches below cannot apply and result -4 becomes reachable.
                        if( contentDiffers )
                            signatureValid = false;
                        String not = (contentDiffers.booleanValue()) ? LabelResources.getLabel(10270006) : "";
                        int contentCheckCode = (contentDiffers.booleanValue()) ? 6021 : 35;
                        String contentComparisonMessage = LabelResources.getLabel(10270005) + " " + not + " " + LabelResources.getLabel(10270007);
                        messages.add( contentComparisonMessage );
                        signatureMessages.add( new VerificationMessage( contentCheckCode ) );
                        String document_signed = "Signed document of ";
                        // signedContent is non-null whenever contentDiffers was set, because every
                        // comparison uses either it or detachedContent, which holds the same
                        // reference.
                        String important_detail_message = document_signed + signedContent.length + " bytes length.";
                        details.add( important_detail_message );
                    }
                }
                if( null != signatureObject && isPDFSignature)
                {
                    // SubFilter is read as UTF-8 and the other dictionary entries as ISO-8859-1.
                    PdfSignature pdfSig = ((PdfSignatureContainer) signatureObject).getSignatureDictionary(index);
                    if (pdfSig.containsKey("SubFilter"))
                        signatureMessages.add( new VerificationMessage( 1024, pdfSig.getString("SubFilter", "UTF-8" ) ) );
                    if (pdfSig.containsKey("Name"))
                        signatureMessages.add(new VerificationMessage( 1020, pdfSig.getString("Name", "ISO-8859-1" ) ) );
                    if (pdfSig.containsKey("Reason"))
                        signatureMessages.add(new VerificationMessage( 1022, pdfSig.getString("Reason", "ISO-8859-1" ) ) );
                    if (pdfSig.containsKey("Notarization"))
                        signatureMessages.add(new VerificationMessage( 1023, pdfSig.getString("Notarization", "ISO-8859-1" ) ) );
                    if (pdfSig.containsKey("ContactInfo"))
                        signatureMessages.add(new VerificationMessage( 1021, pdfSig.getString("ContactInfo", "ISO-8859-1" ) ) );
                    if (pdfSig.containsKey("Location"))
                        signatureMessages.add(new VerificationMessage( 1028, pdfSig.getString("Location", "ISO-8859-1" ) ) );
                }
                // Trust starts from a chain status of 1 plus signing key usage, and afterwards it
                // can only be lowered, by attribute certificates or by revocation.
                boolean isTrustAnchor = signerCheck.getChainStatus() == 1 && signerCheck.hasSigningKeyUsage();
                // Chain validation output is merged only now, after the signature summary line and
                // the PDF entries.
                messages.addAll( signerMessages );
                details.addAll( signerDetails );
                reportMessages.addAll( signerReportMessages );
                boolean attributeCertRevoked = false;
                if( null != signatureObject )
                {
                    AttributeCertificate[] attCert = signatureObject.getAttributeCertificates( signerCertificate, index );
                    // Each attribute certificate gets its own 2003 heading; a validation status
                    // other than 1 removes trust from the whole signature.
                    for( int iAtt = 0; iAtt < attCert.length; iAtt++ )
                    {
                        reportMessages.add(new VerificationMessage( 2003 ) );
                        List attributeCertChain = new ArrayList();

                        if( factory.getChainValidator(timeoutMillis, customDatabase).validateAttributeCertificate( attCert[iAtt], dateOfOuterTimestamp, messages, details, attributeCertChain, reportMessages, forQualifiedSignature, requireSealCertificateIndicator, locallyPullOcspResponse, taintSettings) != 1 )
                            isTrustAnchor = false;

                        // Nothing is added to reportMessages between here and the insertion at
                        // sizeBefore, so the revocation block lands right after this attribute
                        // certificate's validation messages.
                        int sizeBefore = reportMessages.size();
                        List attributeChainMessages = new ArrayList();
                        boolean ocspChecked = false;
                        if (null != ocspSource || null != crlSource)
                        {
                            if (attributeCertChain.isEmpty())
                            {
                                Logger.warning("No CA cert is known for the attribute certificate -> no OCSP request possible");
                            }
                            else
                            {
                                // Checks each certificate against its issuer and stops before the
                                // last chain element; a chain of three yields the pairs (0,1) and
                                // (1,2).
                                for (int j = 0; j < attributeCertChain.size() - 1; j++)
                                {
                                    byte[] ocspResp = null;
                                    CertificateData cert = (CertificateData) attributeCertChain.get(j);
                                    X509CertificateData caCert = (X509CertificateData) attributeCertChain.get(j + 1);
                                    byte[] certEnc = cert.getEncoded();
                                    Date revocationCheckDate;
                                    // The first element is checked at the outer time stamp date,
                                    // and each higher element at its issuer's notBefore.
                                    if( j > 0 )
                                        revocationCheckDate = caCert.getNotBefore();
                                    else
                                        revocationCheckDate = dateOfOuterTimestamp;
                                    Logger.info( "Revocation in the attribute certificate chain will be checked for the date: " + revocationCheckDate );
                                    if( null != ocspSource )
                                    {
                                        // An OCSP response from the source is preferred, and the
                                        // one embedded in the signature is the fallback. The CRL
                                        // is fetched whenever a CRL source exists, but it is used
                                        // only when there is no OCSP response.
                                        ocspResp = ocspSource.getOcspResponse(certEnc);
                                    }
                                    if( null == ocspResp )
                                    {
                                        ocspResp = signatureObject.getEmbeddedOcspResponse(certEnc,index);
                                    }
                                    CrlCheckResult crlResult = null;
                                    if( null != crlSource )
                                    {
                                        crlResult = crlSource.check( certEnc );
                                    }

                                    List verifMessages = new ArrayList();
                                    if( null != ocspResp )
                                    {
                                        verifMessages.add(new VerificationMessage( 2016 ));
                                        // Here ocspChecked is set for any chain position, not just
                                        // the first one as in the signer chain below.
                                        ocspChecked = true;
                                        OcspVerifier ocspVerify = factory.getOcspVerifier(customDatabase);
                                        OcspResponse ocspResponse = new OcspResponse( ocspResp );
                                        ocspResponse.setCheckDate( revocationCheckDate );
                                        ocspResponse.setMessageList(verifMessages);
                                        byte[] responderCertificateEncoded_fromPresetMap = null;
                                        try
                                        {
                                            ocspVerify.verify( cert, caCert, ocspResponse.getBasicResponse(), ocspResponse, factory.getChainValidator(timeoutMillis, customDatabase), responderCertificateEncoded_fromPresetMap, lenientOcspVerification );
                                        }
                                        catch (Exception e)
                                        {
                                            // Error code 308 counts as revocation. Any other OCSP
                                            // failure counts as revocation only when qualifiedOcsp
                                            // is set, and is otherwise just logged.
                                            if( e instanceof VerificationException && ((VerificationException) e).getErrorCode() == 308 )
                                            {
                                                Logger.warning( "Attribute certificate is not valid: " + e.getMessage() );
                                                attributeCertRevoked = true;
                                            }
                                            else
                                            {
                                                Logger.warning( "The OCSP response for an attribute certificate cannot be evaluated: " + e.getMessage() );
                                                Logger.logException(e);
                                                if( qualifiedOcsp )
                                                    attributeCertRevoked = true;
                                            }
                                        }
                                        List vm_ocsp = ocspResponse.getMessages();
                                        if( null != vm_ocsp )
                                            messages.addAll( vm_ocsp );
                                    }
                                    else if( null != crlResult )
                                    {
                                        boolean crlRevoked = null != crlResult.getRevocationDate();
                                        // The value is ORed in, so one revoked certificate keeps
                                        // attributeCertRevoked true for the rest of this chain and
                                        // for all later attribute certificates.
                                        attributeCertRevoked |= crlRevoked;
                                        verifMessages.add(new VerificationMessage( 2017 ) );
                                        verifMessages.add(new VerificationMessage( crlRevoked ? 6026 : 4004, crlResult.getCheckDate() ));
                                        ocspChecked = true;
                                    }
                                    ByteSearch.appendMessages(verifMessages, attributeChainMessages);
                                    // Revocation removes trust, and once trust is false it stays
                                    // false.
                                    isTrustAnchor = isTrustAnchor && !attributeCertRevoked;
                                }
                            }
                        }
                        // When this attribute certificate has no usable OCSP or CRL result, 2016
                        // and 5006 are recorded instead.
                        if( !ocspChecked )
                        {
                            attributeChainMessages.add(new VerificationMessage( 2016 ));
                            attributeChainMessages.add(new  VerificationMessage( 5006 ));
                        }
                        reportMessages.addAll( sizeBefore, attributeChainMessages );
                    }
                }

                int sizeBefore = reportMessages.size();
                List chainMessages = new ArrayList();
                boolean ocspChecked = false;
                boolean isRevokedOrCRLRevoked = false;

                if (null != ocspSource || null != crlSource)
                {
                    // A null chain skips revocation entirely; ocspChecked then stays false, and
                    // 5006 becomes the status.
                    CertificateData[] certChain = signerCheck.getCertificateChain();
                    if( certChain == null )
                        Logger.warning("No CA cert is known for the certificate -> no OCSP request possible");
                    else
                    {
                        // Uses the same pairing as for attribute certificates, with position 0
                        // being the signer's own certificate.
                        for( int i = 0; i < certChain.length - 1; i++ )
                        {
                            byte ocspResp[] = null;
                            CertificateData certificate = certChain[i];
                            X509CertificateData caCertificate = (X509CertificateData) certChain[i + 1];
                            byte[] certEnc = certificate.getEncoded();
                            if( null != ocspSource )
                                ocspResp = ocspSource.getOcspResponse(certEnc);
                            if( null == ocspResp && null != signatureObject)
                                ocspResp = signatureObject.getEmbeddedOcspResponse(certEnc,index);
                            CrlCheckResult crlResult = null;
                            if( null != crlSource )
                                crlResult = crlSource.check( certEnc );

                            List verifMessages = new ArrayList();
                            if( null != ocspResp )
                            {
                                // 2005 heads the signer certificate's result, and 2020 heads the
                                // results of the CA certificates.
                                verifMessages.add(new VerificationMessage( i == 0 ? 2005 : 2020 ) );

                                OcspVerifier ocspVerify = factory.getOcspVerifier(customDatabase);
                                OcspResponse ocspResponse = new OcspResponse( ocspResp );

                                if( i == 0 )	// remember result of the signing certificate
                                {
                                    ocspResult = ocspResponse;
                                    ocspChecked = true;
                                }
                                Date revocationCheckDate;
                                if( i > 0 )
                                    revocationCheckDate = caCertificate.getNotBefore();
                                else
                                    revocationCheckDate = dateOfOuterTimestamp;
                                Logger.info( "Revocation in the signature certificate chain will be checked for the date: " + revocationCheckDate );
                                ocspResponse.setCheckDate( revocationCheckDate );
                                ocspResponse.setMessageList(verifMessages);
                                byte[] responderCertificateEncoded_fromPresetMap = null;
                                try
                                {
                                    ocspVerify.verify( certificate, caCertificate, ocspResponse.getBasicResponse(), ocspResponse, factory.getChainValidator(timeoutMillis, customDatabase), responderCertificateEncoded_fromPresetMap, lenientOcspVerification );

                                    if( 0 == i )
                                    {
                                        // verifMessages begins with the heading added above, so
                                        // index 1 is the first message after it; a missing nonce
                                        // replaces that status with 5005.
                                        statusMessage = verifMessages.size() > 1 ? (VerificationMessage) verifMessages.get( 1 ) : null;
                                        if( ocspResponse.isNonceMissing() )
                                            statusMessage = new VerificationMessage( 5005 );
                                    }
                                }
                                catch( Exception e )
                                {
                                    if( e instanceof VerificationException && ((VerificationException) e).getErrorCode() == 308 )
                                    {
                                        Logger.warning( "Certificate is not valid: " + e.getMessage() );
                                        isRevokedOrCRLRevoked = true;
                                    }
                                    else
                                    {
                                        Logger.warning( "The OCSP response cannot be evaluated: " + e.getMessage() );
                                        Logger.logException(e);
                                        if( qualifiedOcsp )
                                            isRevokedOrCRLRevoked = true;
                                    }

                                    // On failure, the last message in the list becomes the status
                                    // instead.
                                    if( 0 == i )
                                        statusMessage = verifMessages.size() > 0 ? (VerificationMessage) verifMessages.get( verifMessages.size() - 1 ) : null;
                                }
                                List vm_ocsp = ocspResponse.getMessages();
                                if( null != vm_ocsp )
                                    messages.addAll( vm_ocsp );
                            }
                            else if( null != crlResult )
                            {
                                // Accumulated over the chain; the message tells this certificate's
                                // own CRL result.
                                isRevokedOrCRLRevoked |= null != crlResult.getRevocationDate();
                                verifMessages.add(new VerificationMessage( 2007 ) );
                                VerificationMessage crlMessage = new VerificationMessage( null != crlResult.getRevocationDate() ? 6026 : 4004, crlResult.getCheckDate() );
                                verifMessages.add( crlMessage );
                                // For CRL checks, the signer certificate's own message becomes the
                                // status, and only the first element sets ocspChecked.
                                if( i == 0 )
                                {
                                    statusMessage = crlMessage;
                                    ocspChecked = true;
                                }
                            }

                            ByteSearch.appendMessages(verifMessages, chainMessages);
                            isTrustAnchor = isTrustAnchor && !isRevokedOrCRLRevoked;
                        }
                    }
                }
                // When the signer certificate itself got no OCSP or CRL result, 5006 is both
                // appended and made the status, even if CA certificates were checked.
                if( !ocspChecked )
                {
                    chainMessages.add(new VerificationMessage( 2005 ) );
                    statusMessage = new VerificationMessage( 5006 );
                    chainMessages.add( statusMessage );
                }
                // In practice this appends, since nothing touched reportMessages after sizeBefore
                // was taken.
                reportMessages.addAll( sizeBefore, chainMessages );


                // Signer identity messages are built separately and later inserted at the front of
                // reportMessages, ahead of the chain output.
                List signerDataMessages = new ArrayList();
                signerDataMessages.add(new VerificationMessage( 2004 ) );
                signerDataMessages.add(new VerificationMessage( 1000, signerCertificate.getSubject().format( false ) ) );
                if( signerCertificate.usesPseudonym() )
                    signerDataMessages.add(new VerificationMessage( 5007 ) );

                String st = signerCertificate.getSubject().getOrganization();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1016, st ) );

                st = signerCertificate.getSubject().getOrganizationalUnit();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1017, st ) );

                st = signerCertificate.getSubject().getGivenName();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1030, st ) );

                st = signerCertificate.getSubject().getSurname();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1031, st ) );

                st = signerCertificate.getSubject().getTitle();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1032, st ) );

                st = signerCertificate.getSubject().getSerialNumber();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1033, st ) );

                st = signerCertificate.getSubject().getPseudonym();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1034, st ) );

                st = signerCertificate.getSubject().getEmail();
                if( null != st )
                    signerDataMessages.add(new VerificationMessage( 1035, st ) );

                ProfessionInfo profInf = signerCertificate.getProfessionInfo();
                if( null != profInf )
                {
                    Date admissionDate = profInf.getDate();
                    if( null != admissionDate )
                    {
                        // The admission date is formatted as a two-digit day, a two-digit month
                        // and a four-digit year, separated by dots.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        String strDate = sdf.format( admissionDate );
                        signerDataMessages.add(new VerificationMessage( 1036, strDate ) );
                    }
                    String namingAuthority = profInf.getName();
                    if( null != namingAuthority )
                        signerDataMessages.add(new VerificationMessage( 1037, namingAuthority ) );
                    String profession = profInf.getProfession();
                    if( null != profession )
                        signerDataMessages.add(new VerificationMessage( 1038, profession ) );
                    String registrationNumber = profInf.getRegistrationNumber();
                    if( null != registrationNumber )
                        signerDataMessages.add(new VerificationMessage( 1039, registrationNumber ) );
                }

                String cty = signerCertificate.getCountry();
                if( null != cty )
                    signerDataMessages.add(new VerificationMessage( 1012, cty ) );

                String personalNumber = signerCertificate.getPersonalNumber();
                if(null != personalNumber )
                    signerDataMessages.add(new VerificationMessage( 1018, personalNumber ) );

                // A missing key usage only adds 6031 here; its effect on the result comes through
                // isTrustAnchor.
                if( !signerCheck.hasSigningKeyUsage() )
                {
                    Logger.error("Certificate of the signer does not have the required key usage bits for signature creation.");
                    signerDataMessages.add(new VerificationMessage( 6031 ) );
                }

                if( isTrustAnchor )
                {
                    // For a trusted chain, the caller's trustedListsTrusted is replaced: a
                    // qualified certificate counts as trusted, and otherwise, when a trust level
                    // is known, only levels 0, 1, 3 and 6 do.
                    trustedListsTrusted = signerCertificate.isQualified();
                    if (null != signerCheck.getTrustLevel())
                    {
                        int trustLevel = signerCheck.getTrustLevel();
                        // The label number is the trust level added to 10100000, so level 3 reads
                        // label 10100003.
                        String trustLevelLabel = LabelResources.getLabel(10100000 + trustLevel);
                        signerDataMessages.add(new VerificationMessage( 1002, trustLevelLabel ) );
                        if( !trustedListsTrusted )
                            trustedListsTrusted = trustLevel == 0 || trustLevel == 1 || trustLevel == 3 || trustLevel == 6;
                    }
                }
                // Only an explicit false counts here; null, the value verify passes, adds nothing.
                if( null != trustedListsTrusted && !trustedListsTrusted )
                {
                    signerDataMessages.add(new VerificationMessage( 1010 ));
                    // locallyPullOcspResponse decides whether a failed trusted-list check
                    // overrides the final result message with 6030.
                    if( locallyPullOcspResponse )
                        isQualifiedSigNotCQFulfilled = true;
                }
                if (!signerCertificate.hasPolicyIndicator())
                {
                    signerDataMessages.add(new VerificationMessage( 1040 ));
                    // In the same way, taintSettings turns a missing policy indicator into the
                    // 6051 override.
                    if( taintSettings )
                        isSealPolicyNotFulfilled = true;
                }


                boolean documentChanged = false;
                if( null != signatureObject )
                {
                    String[] failures = signatureObject.getFailures( index );
                    if (null != failures)
                    {
                        // An empty failures array still yields 5008, while a null array yields
                        // nothing.
                        if( failures.length < 1 )
                            signerDataMessages.add(new VerificationMessage( 5008 ));
                        for( int fi = 0; fi < failures.length; fi++ )
                            signerDataMessages.add(new VerificationMessage( 5003, failures[fi] ) );
                    }

                    reportMessages.addAll( 0, signerDataMessages );

                    if( null != contentDiffers )
                        documentChanged = contentDiffers;
                    boolean signatureOk = signatureValid != null && signatureValid.booleanValue();
                    // The conditions are checked in order, so revocation beats trust: a valid and
                    // trusted but revoked signature gives 7. A valid signature that is untrusted,
                    // with allowIssuerNotFound true, lands on 2, because changed content and
                    // verifierError both imply an invalid signature.
                    if( signatureOk && (isRevokedOrCRLRevoked || attributeCertRevoked) )
                        result = 7;
                    else if( signatureOk && isTrustAnchor )
                        result = 1;
                    else if( signatureOk && !allowIssuerNotFound )
                        result = 3;
                    else if( documentChanged )
                        result = -4;
                    else if( verifierError )
                        result = 10;
                    else
                        result = 2;
                }
                else
                {
                    reportMessages.addAll( 0, signerDataMessages );
                    boolean signatureOk = signatureValid != null && signatureValid.booleanValue();

                    // Without a container, an external content time stamp decides alone: 13 when
                    // every content time stamp verified, 14 otherwise. Other combinations without
                    // a container leave result at 4, 5 or -1.
                    if( null != contentTimestamp )
                        result = contentTimestampsValid ? 13 : 14;
                    else if( signatureOk && isTrustAnchor )
                        result = 4;
                    else if( signatureOk && !allowIssuerNotFound )
                        result = 5;
                }
            }
            else if (pointInTimeProven)
                result = 11;
            else
                result = 12;
        }
        catch( Exception e )
        {
            Logger.logException(e);
            // A weak algorithm yields -8, with the algorithm name returned as exceptionMessage.
            // Exceptions that carry a result code pass that code through, and anything else gives
            // -2.
            if( e instanceof WeakAlgorithmException )
            {
                exceptionMessage = ((WeakAlgorithmException) e).getAlgorithmName();
                result = -8;
            }
            else if( e instanceof ResultCodeException )
                result = ((ResultCodeException) e).getResultCode();
            else
                result = -2;
        }
        // reportMessages is created non-null and never reassigned, so this assembly always runs,
        // also after an exception.
        if( null != reportMessages )
        {
            if( null != evidenceRecMessages )
            {
                // Evidence record messages go to the tail, behind a 14 separator.
                reportMessages.add(new VerificationMessage( 14 ) );
                ByteSearch.appendMessages(evidenceRecMessages, reportMessages);
            }
            // Signature messages move to the front, and the blocks below are then stacked on top
            // of them with add(0, ...).
            reportMessages.addAll( 0, signatureMessages );
            if( null != conformanceMessage )
            {
                reportMessages.add( 0, new VerificationMessage( 14 ) );
                reportMessages.add( 0, conformanceMessage );
                reportMessages.add( 0, new VerificationMessage( 14 ) );
            }
            if( null != statusMessage )
                statusMessages.add( statusMessage );
            if( !statusMessages.isEmpty() )
            {
                reportMessages.add( 0, new VerificationMessage( 14 ) );
                reportMessages.addAll( 0, statusMessages );
                reportMessages.add( 0, new VerificationMessage( 14 ) );
            }

            reportMessages.add( 0, new VerificationMessage( 2006 ) );
            int resultCodeFull;
            // Several results share one message: -8 and 10 both give 6027, and the default 6022
            // also covers -1, -2, -4, 2, 3 and any ResultCodeException code not listed.
            switch (result)
            {
                case -8:
                    resultCodeFull = 6027;
                    break;
                case 1:
                    resultCodeFull = 4001;
                    break;
                case 4:
                    // The report is assembled in reverse with add(0, ...), so whatever is inserted
                    // last ends up first: the final order is 3000, 2006, the result code, any
                    // 6052, status block, conformance message block, signature messages, signer/chain messages,
                    // evidence records, then V3, content and signature time stamp lists, and
                    // finally 14 and 1009.
                    resultCodeFull = 4003;
                    break;
                case 5:
                    resultCodeFull = 6022;
                    break;
                case 7:
                    resultCodeFull = 6025;
                    break;
                case 10:
                    resultCodeFull = 6027;
                    break;
                case 11:
                    resultCodeFull = 4007;
                    break;
                case 12:
                    resultCodeFull = 6038;
                    break;
                case 13:
                    resultCodeFull = 4008;
                    break;
                case 14:
                    resultCodeFull = 6041;
                    break;
                default:
                    resultCodeFull = 6022;
                    break;
            }
            // Later overrides win; a missing non-repudiation bit replaces 6030 or 6051, and in
            // that case 6052 is not added.
            if (isQualifiedSigNotCQFulfilled)
                resultCodeFull = 6030;
            if (isSealPolicyNotFulfilled)
                resultCodeFull = 6051;
            if (signerCheck != null && signerCheck.isNonRepudiationMissing())
                resultCodeFull = 6032;
            // Position 1 is directly after 2006, which stays at index 0 until 3000 is prepended.
            reportMessages.add( 1, new VerificationMessage( resultCodeFull ) );
            // 6052 is also inserted at position 1, which pushes the result code one place down, so
            // 6052 sits between 2006 and that code.
            if( resultCodeFull == 6051 )
                reportMessages.add( 1, new VerificationMessage( 6052 ) );
            // The time stamp sections close the report in the order V3, content, then signature
            // time stamps, each in token order.
            for (List l: (LinkedList<List>) v3TimestampMsgsLists)
                reportMessages.addAll(l);
            for (List l: (LinkedList<List>) contentTimestampMsgsLists)
                reportMessages.addAll(l);
            for (List l: (LinkedList<List>) signatureTimestampMsgsLists)
                reportMessages.addAll(l);
            reportMessages.add(new VerificationMessage(14));
            reportMessages.add(new VerificationMessage(1009));
            reportMessages.add( 0, new VerificationMessage( 3000 ) );
        }
        // The trust level comes from the final signer check, so a retry's level replaces that of
        // the first attempt.
        Integer trustLevel = null;
        if( signerCheck == null )
            trustLevel = null;
        else
            trustLevel = signerCheck.getTrustLevel();
        return new VerificationResult( result, messages, details, reportMessages, ocspResult, trustLevel, exceptionMessage );
    }

    /**
     * Retry entry: forwards to validateSignerChain with null in the trusted-list result position,
     * and with its other arguments in the order received.
     */
    private static SignerCheckResult validateSigner( X509CertificateData signer,
                                                 SignatureContainer signatureObject, int index,
                                                 ValidatorFactory factory, boolean qualifiedOCSP,
                                                 boolean lenientOcsp, boolean verifyMessageImprint,
                                                 boolean taintSettings,
                                                 boolean forQualifiedSig, Date date,
                                                 Long ocspTimeoutMillis,
                                                 List<String> messages, List<String> details,
                                                 List<VerificationMessage> reportMessages,
                                                 Connection customDatabase)
            throws VerificationException, ParseException
    {
        return validateSignerChain(signer, signatureObject, index, factory, qualifiedOCSP, lenientOcsp, verifyMessageImprint, null, taintSettings, forQualifiedSig, date, ocspTimeoutMillis, messages, details, reportMessages, customDatabase);
    }

    private static SignerCheckResult validateSignerChain( X509CertificateData signer, SignatureContainer signatureObject, int index, ValidatorFactory factory, boolean qualifiedOCSP, boolean lenientOcsp, boolean verifyMessageImprint, Boolean trustResultOfTrustedLists, boolean taintSettings, boolean forQualifiedSig, Date date, Long ocspTimeoutMillis, List<String> messages, List<String> details, List<VerificationMessage> reportMessages, Connection customDatabase) throws VerificationException, ParseException
    {
        // The 2002 heading is written only when a report list is supplied.
        if( null != reportMessages )
            reportMessages.add( new VerificationMessage( 2002 ) );
        boolean allows_using_the_key_to_sign = true;
        // Starts as forQualifiedSig and is cleared only by a single keyUsage extension that has
        // the non-repudiation bit. Without any keyUsage extension, it keeps forQualifiedSig and
        // signing stays allowed.
        boolean nonRepudiationMissing = forQualifiedSig;

        Extension[] extensions = signer.getExtensions( new AsnObjectId( AsnObjectId.KEY_USAGE ) );
        if( extensions != null )
        {
            // Anything other than exactly one keyUsage extension, including an empty array,
            // forbids signing.
            if( 1 != extensions.length )
            {
                Logger.error( "Certificate of the signer contains several keyUsage extensions." );
                allows_using_the_key_to_sign = false;
            }
            else
            {
                KeyUsageExtension ku = (KeyUsageExtension) extensions[0];
                // Example: an extension with only digitalSignature allows signing, but with
                // forQualifiedSig set it leaves nonRepudiationMissing true.
                allows_using_the_key_to_sign = ku.hasDigitalSignature() || ku.hasNonRepudiation();
                nonRepudiationMissing = nonRepudiationMissing && !ku.hasNonRepudiation();
            }
        }

        List chain = new ArrayList();
        CertificateChainValidator certChainVerifier = factory.getChainValidator(ocspTimeoutMillis, customDatabase);
        if( null == certChainVerifier)
        {
            throw new VerificationException( "cert chain validator is null" );
        }
        // Certificates embedded in the signature are handed to the validator before validation.
        if( null != signatureObject )
            certChainVerifier.addCertificates( signatureObject.getCertificates(index) );
        // The returned status becomes the chain status of the result; chain receives the
        // certificate path, which is then turned into an array.
        int certificateVerificationStatus = certChainVerifier.validate( signer, date, messages, details, chain, reportMessages, qualifiedOCSP, lenientOcsp, verifyMessageImprint, trustResultOfTrustedLists, taintSettings );
        CertificateData[] certificateChain = (CertificateData[]) chain.toArray( new CertificateData[0] );

        boolean isQtp = false;
        boolean isSealed = false;
        Integer signerTrustLevel = null;
        if( !signer.isTestCertificate() )
        {
            // Walks from the first chain element up to the one before the last, and stops at the
            // first certificate whose subject key has a trust level in the registry; that level
            // sets isQtp and isSealed. If none matches, the level stays null and both flags stay
            // false.
            for( int i = 0; i < certificateChain.length - 1; i++ )
            {
                CertificateData actualCert = certificateChain[i];
                CertificateIdentifier certId = new CertificateIdentifier( actualCert.getSubjectKey(), null );
                signerTrustLevel = certChainVerifier.getTrustedListRegistry().getTrustLevel( certId );
                if( null != signerTrustLevel)
                {
                    isQtp = TrustServiceLevels.isQualified(signerTrustLevel.intValue());
                    isSealed = TrustServiceLevels.isNonceOptional(signerTrustLevel.intValue());
                    break;
                }
            }
        }
        else
        {
            Logger.warning( "Signature certificate seems to be a Medisign TEST certificate." );
            // Test certificates skip the registry lookup and get trust level 8, with both flags
            // false.
            signerTrustLevel = 8;
        }
        return new SignerCheckResult(allows_using_the_key_to_sign, nonRepudiationMissing,
                certificateVerificationStatus, isQtp, isSealed, certificateChain, signerTrustLevel);
    }

    /**
     * Renders the report as one HTML page. Separators and headings close any open table, headings
     * become H2 or H3, and every other message becomes a table row; tables are opened only when a
     * row needs one.
     */
    public static String generateHtmlReport(List<VerificationMessage> l10n, String verificationResult)
    {
        Logger.info("Generating a verification report in HTML format.");
        String fontStart = "<FONT face=Arial,Helvetica,Verdana>";
        String fontEnd = "</FONT>";

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n");
        sb.append("\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");

        String title = LabelResources.getLabel(60006023);
        sb.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        sb.append("<title>").append(title).append("</title></head><body>");
        sb.append(fontStart).append("\r\n");

        boolean inTable = false;//is table open ?
        boolean leftColSideHasToBeCentered = false;
        for (VerificationMessage vm : l10n)
        {
            // A null entry is logged and skipped, so it neither closes nor opens a table.
            if (vm == null)
            {
                Logger.error("VerificationReport.generate, verify message is null!");
                continue;
            }
            if (vm.isSeparator())
            {
                // A separator outside a table produces nothing; inside a table it closes the table
                // and adds a line break.
                if (inTable)
                {
                    appendTableEnd(sb);
                    inTable = false;
                    leftColSideHasToBeCentered = false;
                    sb.append("<br>\r\n");
                }
            }
            else if (vm.isHeading())
            {
                if (inTable)
                {
                    appendTableEnd(sb);
                    inTable = false;
                    leftColSideHasToBeCentered = false;
                }
                // Holds a character code, so casting it back gives '2' for main headings and '3'
                // otherwise, producing H2 or H3 tags.
                int iHeadingNr = (vm.isMainHeading()) ? '2' : '3';
                String right = vm.getValue( verificationResult );
                //build message
                sb.append("<H").append((char) iHeadingNr).append(">");
                sb.append(vm.getText(verificationResult));
                // The value is passed through escapeHtml before being appended after the heading
                // text.
                if (right != null)
                    sb.append( StringUtil.escapeHtml( right ) );
                sb.append("</H").append((char) iHeadingNr).append(">\r\n");
            }
            else//is normal message
            {
                String left = vm.getText( verificationResult );
                String right = vm.getValue( verificationResult );
                // Once a row with a value has been written in the current table, rows without a
                // value move their text into the right cell and leave the left cell empty; the
                // flag resets whenever a table closes.
                if (leftColSideHasToBeCentered && right == null)
                {
                    right = left;
                    left = "";
                }
                if (!inTable)
                {
                    appendTableStart(sb);
                    inTable = true;
                }
                sb.append("<tr>\r\n");
                sb.append("\t<td ");
                sb.append("bgcolor=\"#").append(vm.getTextColor()).append("\"");
                // A row without a value gets a single cell with no width, and a row with a value
                // is split 40/60.
                sb.append(right == null ? ">" : " width=\"40%\">");

                sb.append(fontStart);
                sb.append(left);
                sb.append(fontEnd);
                sb.append("</td>\r\n");

                if (null != right)
                {
                    sb.append("\t<td ");
                    sb.append("bgcolor=\"#").append(vm.getValueColor()).append("\" width=\"60%\">");

                    right = StringUtil.escapeHtml(right);

                    sb.append(fontStart);
                    sb.append(right);
                    sb.append(fontEnd);
                    sb.append("</td>\r\n");
                    leftColSideHasToBeCentered = true;
                }
                sb.append("</tr>\r\n");
            }
        }
        // Closes a table left open by the final messages.
        if (inTable)
            appendTableEnd(sb);
        sb.append("</FONT></body></html>\r\n");
        return sb.toString();
    }

    private static void appendTableStart(StringBuilder sb)
    {
        sb.append("<table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\">\r\n");
    }

    private static void appendTableEnd(StringBuilder sb)
    {
        sb.append("</table>\r\n");
    }

    /**
     * Merges one page's report into a combined report. Main headings are dropped when mask is not
     * zero, 1009 and 3000 are always dropped, and 2006 and 2000 are replaced by 2012 and 2013
     * carrying a page counter. Example: pages 5 and mask 2 give "3 / 5".
     */
    public static void appendReportMessages(List<VerificationMessage> verificationReportMessages,
                                            List<VerificationMessage> addVerificationReport,
                                            int mask,
                                            int pages)
    {
        // If either list is null, nothing is added.
        if (addVerificationReport == null || verificationReportMessages == null)
            return;
        Iterator<VerificationMessage> i = addVerificationReport.iterator();
        while (i.hasNext())
        {
            VerificationMessage vm = i.next();
            if (mask != 0 && vm.isMainHeading())
                continue;
            int msgNr = vm.getCode();
            if (msgNr == 1009 || msgNr == 3000)
                continue;
            if (msgNr == 2006)
                vm = new VerificationMessage(2012, (pages - mask) + " / " + pages);
            else if (msgNr == 2000)
                vm = new VerificationMessage(2013, (pages - mask) + " / " + pages);
            verificationReportMessages.add(vm);
        }
    }

    /**
     * Checks that the signature algorithm with this key size was suitable up to endDate.
     */
    public void checkValidity(Date startDate, Date endDate, boolean checkCrls, int keySize, int blockBitSize, boolean timeVT, List excludedOids)
        throws WeakAlgorithmException
    {
        // Chooses "ECDSA" when this instance is an EcdsaVerifier and "RSA" otherwise, then checks
        // keySize against endDate and excludedOids; any WeakAlgorithmException propagates to the
        // caller.
        WeakAlgorithmException.check(this instanceof EcdsaVerifier ? "ECDSA" : "RSA", keySize, endDate, excludedOids);
    }
}
