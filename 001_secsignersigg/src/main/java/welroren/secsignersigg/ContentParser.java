package welroren.secsignersigg;

import java.util.List;

public final class ContentParser {

    public static List<ContentOperator> parse(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static String serialize(List<ContentOperator> list) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
