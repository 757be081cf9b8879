package welroren.secsignersigg;

import java.util.Date;

public class InvalidityDateExtension extends Extension {

    public Date getDate() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
