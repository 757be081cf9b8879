package welroren.secsignersigg;

public abstract class PdfIndirect extends PdfObject {

    public static PdfObject parse(PdfLexer pdfLexer, ByteArrayReader byteArrayReader, PdfDocument pdfDocument, boolean flag, boolean flag2, boolean flag3, Object o) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
