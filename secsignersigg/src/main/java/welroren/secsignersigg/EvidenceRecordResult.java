package welroren.secsignersigg;

import java.util.Date;

/**
 * The outcome of verifying one evidence record.
 */
public class EvidenceRecordResult {

    private final boolean valid;
    /**
     * Null when the check failed before any archive time stamp was read.
     */
    private final Date firstTimestampDate;
    private final String errorMessage;

    /**
     * EvidenceRecord builds valid results with a null message and invalid ones with a reason.
     */
    public EvidenceRecordResult(boolean valid, Date firstTimestampDate, String errorMessage) {
        this.valid = valid;
        this.firstTimestampDate = firstTimestampDate;
        this.errorMessage = errorMessage;
    }

    /** @return Why the record is not valid, or null when it is. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** @return The time of the record's first archive time stamp. */
    public Date getFirstTimestampDate() {
        return firstTimestampDate;
    }

    /** @return True, if the record covers the data and all its time stamps verify. */
    public boolean isValid() {
        return valid;
    }
}
