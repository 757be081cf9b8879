package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

public abstract class Digest {

    public void checkValidity(Date date, Date date2, boolean flag, int i, int i2, boolean flag2, List list) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getHashId() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Digest newInstance() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void update(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
