package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public final class AsnParser {

    public static AsnElement parse(byte[] bs) throws ParseException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static AsnElement parse(InputStream inputStream) throws ParseException, IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
