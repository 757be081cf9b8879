package welroren.secsignersigg;

import java.util.Date;

public class ProfessionInfo {

    public Date getDate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getProfession() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getRegistrationNumber() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
