package welroren.secsignersigg;

import java.util.Date;

public class CrlCheckResult {

    public Date getCheckDate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Date getRevocationDate() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
