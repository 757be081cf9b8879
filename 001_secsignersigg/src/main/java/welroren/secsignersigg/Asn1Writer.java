package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

public final class Asn1Writer {

    public static int writeHeader(OutputStream outputStream, int i, boolean flag, boolean flag2, long l) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
