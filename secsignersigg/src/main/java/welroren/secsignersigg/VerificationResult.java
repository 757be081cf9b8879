package welroren.secsignersigg;

import java.util.List;

/**
 * The outcome of a signature verification: the result code, the messages and the report.
 */
public class VerificationResult {

    private final int result;
    private final List messages;
    private final List details;
    private final List reportMessages;
    private final OcspResponse ocspResponse;
    /**
     * Null when the signer's trust anchor has no trusted-list level.
     */
    private final Integer trustLevel;
    private final String exceptionMessage;


    public VerificationResult(int result, List messages, List details, List reportMessages,
            OcspResponse ocspResponse, Integer trustLevel, String exceptionMessage) {
        this.result = result;
        // The lists are stored as given, not copied, so later changes by the caller show through
        // the getters.
        this.messages = messages;
        this.details = details;
        this.reportMessages = reportMessages;
        this.ocspResponse = ocspResponse;
        this.trustLevel = trustLevel;
        this.exceptionMessage = exceptionMessage;
    }


    public int getResult() {
        return result;
    }


    public List getMessages() {
        return messages;
    }


    public List getDetails() {
        return details;
    }


    /**
     * @return The VerificationMessage objects of the report.
     */
    public List<VerificationMessage> getReportMessages() {
        // Unchecked: a list of any element type is returned as VerificationMessage, so a wrong
        // element fails only where it is read.
        return reportMessages;
    }


    /**
     * @return The OCSP response of the signer certificate or null, if none was checked.
     */
    public OcspResponse getOcspResponse() {
        return ocspResponse;
    }


    /**
     * @return The trusted-list level of the signer's trust anchor or null.
     */
    public Integer getTrustLevel() {
        return trustLevel;
    }


    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
