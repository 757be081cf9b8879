package welroren.secsignersigg;

import java.util.List;

/**
 * An operator of a content stream with its operands. The opcode packs the operator's ASCII
 * characters, first character highest: "Tj" is 'T' &lt;&lt; 8 | 'j' = 21610. Each operand is
 * its bytes as written (names with their slash, strings with their brackets, arrays and
 * dictionaries whole).
 */
public class ContentOperator {

    public int opcode;
    public List<byte[]> operands;

    public ContentOperator(int opcode, List<byte[]> operands) {
        this.opcode = opcode;
        this.operands = operands;
    }

    /**
     * @return The operator's name, unpacked from the opcode.
     */
    public String getName() {
        StringBuilder name = new StringBuilder();
        // The shift is unsigned, so a name whose first byte is high still ends; an opcode of 0
        // gives the empty name.
        for (int code = opcode; code != 0; code >>>= 8) {
            name.insert(0, (char) (code & 0xFF));
        }
        return name.toString();
    }
}
