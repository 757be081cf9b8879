package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte array helpers for content operators.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * @return The byte arrays as a modifiable operand list.
     */
    public static List<byte[]> toOperands(byte[][] operands) {
        // Arrays.asList is fixed-size, so copying into an ArrayList lets callers add and remove
        // operands. The byte arrays themselves are shared, not copied.
        return new ArrayList<>(Arrays.asList(operands));
    }
}
