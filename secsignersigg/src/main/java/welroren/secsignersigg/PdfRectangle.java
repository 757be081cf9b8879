package welroren.secsignersigg;

/**
 * A rectangle in PDF user space: lower left corner, width and height.
 */
public class PdfRectangle {

    public float height;

    public float width;

    public float x;

    public float y;

    public PdfRectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return The rectangle of a PDF array [x1 y1 x2 y2] whose corners may come in any order.
     */
    public static PdfRectangle fromArray(PdfArray array) {
        float[] v = array.toFloatArray();
        // Fewer than four numbers give an empty rectangle at the origin instead of an exception.
        if (v.length < 4) {
            return new PdfRectangle(0, 0, 0, 0);
        }
        // Swapped corners are normalized: [612 792 0 0] gives x 0, y 0, width 612, height 792.
        return new PdfRectangle(Math.min(v[0], v[2]), Math.min(v[1], v[3]),
                Math.abs(v[2] - v[0]), Math.abs(v[3] - v[1]));
    }

    /**
     * @return The corners as a PDF array would hold them: x1 y1 x2 y2.
     */
    public float[] toArray() {
        // Always lower left, then upper right, whatever corner order fromArray received.
        return new float[]{x, y, x + width, y + height};
    }
}
