package welroren.secsignersigg;

/**
 * A value of the PDF object model. Objects read from a document keep the number they have there
 * as an indirect object (0 for direct objects); a PdfReference gives the number it points to.
 */
public abstract class PdfObject {

    /**
     * Set by subclasses and the reader. It stays 0 for direct objects, so it only identifies an
     * object when it is non-zero.
     */
    int objectNumber;

    /**
     * @return The number of this indirect object, or of the object a reference points to; 0 for
     *         a direct object.
     */
    public int getObjectNumber() {
        return objectNumber;
    }

    /**
     * Appends the PDF syntax of this object; each char stands for one byte (ISO-8859-1).
     */
    abstract void write(StringBuilder out);

    /**
     * @return A copy that no later change of this object reaches; nested direct dictionaries and
     *         arrays are copied too.
     */
    PdfObject copyObject() {
        return this;
    }

    /**
     * @return The PDF syntax of this object.
     */
    @Override
    public String toString() {
        // A fresh buffer is built on every call, so the result is a snapshot of the current value.
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }
}
