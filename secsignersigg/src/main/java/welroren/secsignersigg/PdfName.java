package welroren.secsignersigg;

/**
 * A PDF name such as /Type. The name is kept without its slash.
 */
public class PdfName extends PdfIndirect {

    private final String name;

    /**
     * @param name the name, with or without the leading slash
     */
    public PdfName(String name) {
        // Only one leading slash is removed; "//a" keeps "/a".
        this.name = name.startsWith("/") ? name.substring(1) : name;
    }

    /**
     * @return The name without the slash.
     */
    public String getName() {
        return name;
    }

    public boolean nameEquals(String other) {
        return name.equals(other);
    }

    @Override
    void write(StringBuilder out) {
        out.append('/');
        for (char c : name.toCharArray()) {
            if (c > 32 && c < 127 && c != '#' && CharUtil.isRegular((byte) c)) {
                out.append(c);
            } else {
                // Any other char is written as #XX of its low byte; a space becomes #20.
                out.append('#').append(String.format("%02X", (int) c & 0xFF));
            }
        }
    }

    /**
     * @return The name without the slash.
     */
    @Override
    public String toString() {
        return name;
    }
}
