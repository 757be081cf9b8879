package welroren.secsignersigg;

/**
 * Thrown when a PDF document or object is not as expected.
 */
public class PdfException extends Exception {

    public PdfException(String message) {
        // A checked exception, so callers must handle a document that cannot be read.
        super(message);
    }
}
