package welroren.secsignersigg;

import java.util.Date;

public class AsnGeneralizedTime extends AsnElement {

    public Date getDate() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
