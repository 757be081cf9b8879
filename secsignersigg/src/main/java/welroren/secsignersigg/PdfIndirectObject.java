package welroren.secsignersigg;

/**
 * An object stored under an object number in an incremental update; {@code new PdfReference(..)}
 * refers to it.
 */
public class PdfIndirectObject {

    /**
     * The number and generation a reference uses to reach this object.
     */
    final int objectNumber;
    final int generation;
    final PdfObject object;

    PdfIndirectObject(int objectNumber, int generation, PdfObject object) {
        this.objectNumber = objectNumber;
        this.generation = generation;
        this.object = object;
    }
}
