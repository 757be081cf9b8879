package welroren.secsignersigg;

import java.io.IOException;

public class Extension extends AsnElement {

    public static Extension parse(AsnSequence asnSequence) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnObjectId getOid() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
