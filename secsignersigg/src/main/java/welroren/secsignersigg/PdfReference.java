/*
 * Holds an indirect object's number and generation and writes them in reference form, e.g. "12 0
 * R".
 */
package welroren.secsignersigg;

/**
 * A reference "n g R" to an indirect object.
 */
public class PdfReference extends PdfObject {

    final int generation;

    public PdfReference(PdfIndirectObject object) {
        this(object.objectNumber, object.generation);
    }

    PdfReference(int objectNumber, int generation) {
        // The object number is kept in the inherited PdfObject field.
        this.objectNumber = objectNumber;
        this.generation = generation;
    }

    @Override
    void write(StringBuilder out) {
        out.append(objectNumber).append(' ').append(generation).append(" R");
    }
}
