package welroren.secsignersigg;

import java.util.List;

public class ContentOperator {

    public int opcode;

    public List<byte[]> operands;

    public ContentOperator(int i, List<byte[]> list) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
