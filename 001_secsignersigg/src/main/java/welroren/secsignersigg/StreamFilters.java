package welroren.secsignersigg;

public final class StreamFilters {

    public static byte[] decode(byte[] bs, String s, PdfDictionary pdfDictionary) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
