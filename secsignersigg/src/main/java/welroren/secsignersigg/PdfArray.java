package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF array.
 */
public class PdfArray extends PdfIndirect {

    /**
     * Items are kept as read: an indirect reference stays a reference and is not resolved.
     */
    final List<PdfObject> items = new ArrayList<>();

    PdfArray() {
    }

    /**
     * An array of reals, written with the digits that the floats show.
     */
    public PdfArray(float[] values) {
        for (float value : values) {
            // Float.toString gives the shortest digits of the float, so 0.1f is written as 0.1 and
            // not as 0.10000000149011612, which a plain cast to double would give.
            items.add(new PdfReal(Double.parseDouble(Float.toString(value))));
        }
    }

    public PdfArray(int[] values) {
        for (int value : values) {
            items.add(new PdfNumber(value));
        }
    }

    /**
     * @return The item at the index (a reference stays a reference), or null past the end.
     */
    public PdfObject get(int index) {
        // A negative index also gives null.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * @return The last item, or null for an empty array.
     */
    public PdfObject getLast() {
        // For an empty array this asks for index -1 and so returns null.
        return get(items.size() - 1);
    }

    public int size() {
        return items.size();
    }

    /**
     * @return The numbers of the array; an item that is no number gives 0.
     */
    public float[] toFloatArray() {
        float[] values = new float[items.size()];
        for (int i = 0; i < values.length; i++) {
            PdfObject item = items.get(i);
            // References are not resolved, so a number held indirectly gives 0 here.
            values[i] = item instanceof PdfNumber ? (float) ((PdfNumber) item).doubleValue() : 0;
        }
        return values;
    }

    /**
     * @return The numbers of the array cut to integers; an item that is no number gives 0.
     */
    public int[] toIntArray() {
        int[] values = new int[items.size()];
        for (int i = 0; i < values.length; i++) {
            PdfObject item = items.get(i);
            values[i] = item instanceof PdfNumber ? ((PdfNumber) item).intValue() : 0;
        }
        return values;
    }

    @Override
    PdfObject copyObject() {
        PdfArray copy = new PdfArray();
        for (PdfObject item : items) {
            // Each item is copied, so changing the copy leaves this array alone.
            copy.items.add(item.copyObject());
        }
        return copy;
    }

    @Override
    void write(StringBuilder out) {
        out.append('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                // A single space goes between items and none at the ends, e.g. [1 2 3].
                out.append(' ');
            }
            items.get(i).write(out);
        }
        out.append(']');
    }
}
