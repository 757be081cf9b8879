/*
 * Holds one of two object addresses: a plain object number, or a compressed object's stream number
 * and its index within that stream. The chosen constructor sets compressed, and each getter throws
 * IllegalStateException when called on the other form, so callers check isCompressed first.
 */
package welroren.secsignersigg;

/**
 * The address of an object. That is either an object number,
 * or a stream number and the index within that stream.
 */
public class ObjectReference {

    /**
     * Set only by the uncompressed constructors; streamNumber and streamIndex are set only by the
     * compressed one.
     */
    private int objectNumber;
    private int streamNumber;
    private int streamIndex;
    private boolean compressed;
    private boolean generationKnown;


    public ObjectReference(int objectNumber) {
        this.objectNumber = objectNumber;
        this.compressed = false;
    }


    /**
     * Only this constructor can mark the generation as known; the other two leave hasGeneration
     * false.
     */
    public ObjectReference(int objectNumber, boolean generationKnown) {
        this.objectNumber = objectNumber;
        this.generationKnown = generationKnown;
        this.compressed = false;
    }

    /**
     * Compressed object.
     */
    public ObjectReference(int streamNumber, int streamIndex) {
        this.streamNumber = streamNumber;
        this.streamIndex = streamIndex;
        this.compressed = true;
    }


    public boolean isCompressed() {
        return compressed;
    }


    public boolean hasGeneration() {
        return generationKnown;
    }


    public int getObjectNumber() {
        if (compressed) {
            throw new IllegalStateException("This is a compressed object's address!");
        }
        return objectNumber;
    }


    public int getStreamNumber() {
        if (!compressed) {
            throw new IllegalStateException("This is an uncompressed object's address!");
        }
        return streamNumber;
    }


    public int getStreamIndex() {
        if (!compressed) {
            throw new IllegalStateException("This is an uncompressed object's address!");
        }
        return streamIndex;
    }

    @Override
    public String toString() {
        return String.valueOf(objectNumber);
    }
}
