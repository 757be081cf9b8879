package welroren.secsignersigg;

import java.util.Date;

public class EvidenceRecordResult {

    public String getErrorMessage() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Date getFirstTimestampDate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isValid() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
