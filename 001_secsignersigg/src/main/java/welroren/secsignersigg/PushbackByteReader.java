package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

public class PushbackByteReader extends InputStream {

    public PushbackByteReader(InputStream inputStream) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getPosition() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int read() throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
