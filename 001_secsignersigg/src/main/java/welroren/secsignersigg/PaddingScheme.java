package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

public abstract class PaddingScheme {

    public void checkValidity(Date date, Date date2, boolean flag, int i, int i2, boolean flag2, List list) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
