package welroren.secsignersigg;

import java.util.List;

/**
 * Helpers for byte arrays and message lists.
 */
public final class ByteSearch {

    private ByteSearch() {
    }


    /**
     * @return True, if data begins with prefix.
     */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        // A null on either side, or a prefix longer than the data, gives false. An empty prefix
        // matches any non-null data.
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Appends the messages to the target list; a null list of messages adds nothing.
     */
    public static void appendMessages(List messages, List target) {
        // A null target is ignored as well; nothing is thrown.
        if (messages != null && target != null) {
            target.addAll(messages);
        }
    }
}
