package welroren.secsignersigg;

import java.util.List;

public final class ByteUtil {

    public static List<byte[]> toOperands(byte[][] bArrays) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
