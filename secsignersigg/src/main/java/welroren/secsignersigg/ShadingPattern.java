package welroren.secsignersigg;

import java.awt.Color;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A shading dictionary (sh operator) as a Java paint: axial shadings (type 2) become a
 * {@link LinearGradientPaint}, radial ones (type 3) a {@link RadialGradientPaint}, both sampled
 * from the shading's function in its colour space. Other shading types paint the colour at the
 * start of the function's domain. Also evaluates PDF functions of types 0, 2 and 3 for the
 * colour spaces.
 */
public class ShadingPattern {

    /**
     * Number of colour samples taken across the domain; Java interpolates linearly between them.
     */
    private static final int STOPS = 64;

    private final String name;
    private final PdfDictionary shading;
    private final PdfDocument doc;

    public ShadingPattern(String name, PdfDictionary shading, PdfDocument doc) {
        this.name = name;
        this.shading = shading;
        this.doc = doc;
    }

    /**
     * Builds the paint from the shading's type, coordinates, domain, function and colour space.
     * The coordinates are mapped by the matrix (the CTM) into the page's default user space.
     */
    public Paint getPaint(Matrix ctm) {
        double[][] m = ctm.values;
        // The rows hold a b, c d and e f in PDF's row-vector form, which matches AffineTransform's
        // argument order.
        AffineTransform at = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
        // A missing ShadingType reads as 0 and falls through to the single colour.
        int type = (int) number(shading.lookup("ShadingType"));
        ColorSpaceInfo cs = ColorSpaceInfo.create(shading.lookup("ColorSpace"), doc);
        PdfObject function = shading.lookup("Function");
        float[] domain = floats(shading.lookup("Domain"), new float[] {0, 1});
        float[] coords = floats(shading.lookup("Coords"), null);
        float[] fractions = new float[STOPS];
        Color[] colors = new Color[STOPS];
        for (int i = 0; i < STOPS; i++) {
            // Evenly spaced from 0 to 1 in steps of 1/63.
            fractions[i] = i / (float) (STOPS - 1);
            // For example, domain [2 4] at fraction 0.5 gives t = 3.
            float t = domain[0] + fractions[i] * (domain[1] - domain[0]);
            float[] out = evaluate(function, doc, new float[] {t});
            // With no usable function, t itself is the single colour component.
            colors[i] = cs.toColor(out != null ? out : new float[] {t});
        }
        // LinearGradientPaint throws when the start and end points coincide, so that case falls
        // back to one colour.
        if (type == 2 && coords != null && (coords[0] != coords[2] || coords[1] != coords[3])) {
            return new LinearGradientPaint(new Point2D.Float(coords[0], coords[1]), new Point2D.Float(coords[2], coords[3]),
                    fractions, colors, CycleMethod.NO_CYCLE, ColorSpaceType.SRGB, at);
        }
        // RadialGradientPaint throws for a radius that is not positive.
        if (type == 3 && coords != null && coords[5] > 0) {
            // The inner circle's radius starts the gradient as a fraction of the outer one's.
            float start = Math.min(coords[2] / coords[5], 0.99f);
            for (int i = 0; i < STOPS; i++) {
                fractions[i] = start + fractions[i] * (1 - start);
            }
            fractions[0] = Math.max(0, start);
            // The outer circle's centre is the centre and the inner circle's centre is the focus.
            return new RadialGradientPaint(new Point2D.Float(coords[3], coords[4]), coords[5],
                    new Point2D.Float(coords[0], coords[1]), fractions, colors, CycleMethod.NO_CYCLE, ColorSpaceType.SRGB, at);
        }
        // Reached for other types and for degenerate coordinates.
        Logger.warn("Shading " + name + " of type " + type + " is painted in one colour.");
        return colors[0];
    }

    /**
     * Evaluates a PDF function (a dictionary or stream of type 0, 2 or 3, or an array of
     * one-output functions) at the input; returns null for other types.
     */
    static float[] evaluate(PdfObject function, PdfDocument doc, float[] in) {
        // References are resolved first, so functions stored indirectly are evaluated too.
        function = resolve(function, doc);
        if (function instanceof PdfArray) {
            PdfArray array = (PdfArray) function;
            float[] out = new float[array.size()];
            for (int i = 0; i < out.length; i++) {
                float[] one = evaluate(array.get(i), doc, in);
                // One unsupported entry makes the whole result null.
                if (one == null) {
                    return null;
                }
                out[i] = one[0];
            }
            return out;
        }
        if (!(function instanceof PdfDictionary)) {
            return null;
        }
        PdfDictionary fn = (PdfDictionary) function;
        float[] domain = floats(fn.lookup("Domain"), new float[] {0, 1});
        float[] x = new float[in.length];
        // An input with no domain pair is left at 0.
        for (int i = 0; i < in.length && 2 * i + 1 < domain.length; i++) {
            x[i] = Math.max(domain[2 * i], Math.min(domain[2 * i + 1], in[i]));
        }
        float[] out;
        switch ((int) number(fn.lookup("FunctionType"))) {
            case 0:
                out = sampled(fn, domain, x);
                break;
            case 2: {
                float[] c0 = floats(fn.lookup("C0"), new float[] {0});
                float[] c1 = floats(fn.lookup("C1"), new float[] {1});
                // A missing N reads as 0, so x^0 = 1 and the result is C1 everywhere.
                double e = Math.pow(x[0], number(fn.lookup("N")));
                out = new float[c0.length];
                for (int i = 0; i < out.length; i++) {
                    out[i] = (float) (c0[i] + e * (c1[i] - c0[i]));
                }
                break;
            }
            case 3: {
                PdfArray functions = (PdfArray) fn.lookup("Functions");
                float[] bounds = floats(fn.lookup("Bounds"), new float[0]);
                float[] encode = floats(fn.lookup("Encode"), null);
                int k = 0;
                // An input equal to a bound goes to the next subfunction; with bounds [0.5], x =
                // 0.5 gives k = 1.
                while (k < bounds.length && x[0] >= bounds[k]) {
                    k++;
                }
                float low = k == 0 ? domain[0] : bounds[k - 1];
                float high = k == bounds.length ? domain[1] : bounds[k];
                // A zero-width subdomain takes the encode start and avoids dividing by zero; for x
                // = 0.75 in [0.5, 1] with encode 0 1, t = 0.5.
                float t = high == low ? encode[2 * k] : encode[2 * k] + (x[0] - low) / (high - low) * (encode[2 * k + 1] - encode[2 * k]);
                // The subfunction's output is returned without the Range clipping below.
                return evaluate(functions.get(k), doc, new float[] {t});
            }
            default:
                return null;
        }
        float[] range = floats(fn.lookup("Range"), null);
        for (int i = 0; range != null && i < out.length && 2 * i + 1 < range.length; i++) {
            out[i] = Math.max(range[2 * i], Math.min(range[2 * i + 1], out[i]));
        }
        return out;
    }

    /**
     * A sampled function: the inputs are encoded into the sample grid and the nearest sample is
     * taken, interpolated linearly along the first input.
     */
    private static float[] sampled(PdfDictionary fn, float[] domain, float[] x) {
        int[] size = ((PdfArray) fn.lookup("Size")).toIntArray();
        int bits = (int) number(fn.lookup("BitsPerSample"));
        float[] range = floats(fn.lookup("Range"), null);
        // Range gives the output count n here and must be present.
        int n = range.length / 2;
        // The default encoding maps each input's domain onto 0 to size - 1.
        float[] encode = new float[2 * size.length];
        for (int i = 0; i < size.length; i++) {
            encode[2 * i + 1] = size[i] - 1;
        }
        encode = floats(fn.lookup("Encode"), encode);
        float[] decode = floats(fn.lookup("Decode"), range);
        byte[] data = fn.getDecodedData();
        int index = 0;
        int stride = 1;
        float frac = 0;
        for (int i = 0; i < size.length; i++) {
            float span = domain[2 * i + 1] - domain[2 * i];
            float e = encode[2 * i] + (span == 0 ? 0 : (x[i] - domain[2 * i]) / span) * (encode[2 * i + 1] - encode[2 * i]);
            // Clamped so the grid indices stay in bounds.
            e = Math.max(0, Math.min(size[i] - 1, e));
            // The first input is floored so it can be interpolated; the other inputs are rounded
            // to the nearest sample.
            int cell = i == 0 ? (int) Math.floor(e) : Math.round(e);
            if (i == 0) {
                frac = e - cell;
            }
            index += cell * stride;
            // The first input varies fastest: index = c0 + c1 * size0 + ...
            stride *= size[i];
        }
        float[] out = new float[n];
        double max = Math.pow(2, bits) - 1;
        for (int j = 0; j < n; j++) {
            double s = sample(data, (long) index * n + j, bits);
            // At the last cell, e is clamped to size - 1, so frac is 0 and no sample past the grid
            // is read.
            if (frac > 0) {
                s += frac * (sample(data, (long) (index + 1) * n + j, bits) - s);
            }
            // For example, 8 bits with s = 255 gives the upper decode value and s = 0 gives the
            // lower one.
            out[j] = (float) (decode[2 * j] + s / max * (decode[2 * j + 1] - decode[2 * j]));
        }
        return out;
    }

    /** Reads sample number {@code i} of {@code bits} bits, big-endian, from the data. */
    private static long sample(byte[] data, long i, int bits) {
        long value = 0;
        // For example, 4-bit samples put sample 3 at bit 12, the low nibble of byte 1.
        long bit = i * bits;
        for (int b = 0; b < bits; b++, bit++) {
            int pos = (int) (bit >> 3);
            // Bits past the end of the data read as 0.
            int v = pos < data.length ? (data[pos] >> (7 - (int) (bit & 7))) & 1 : 0;
            value = value << 1 | v;
        }
        return value;
    }

    /** Resolves a reference through the document; other objects are returned as they are. */
    static PdfObject resolve(PdfObject o, PdfDocument doc) {
        // With no document, a reference is returned unresolved.
        return o instanceof PdfReference && doc != null ? doc.resolve(o.getObjectNumber()) : o;
    }

    /** The value of a number, 0 for anything else. */
    static double number(PdfObject o) {
        // Missing keys and non-numbers read as 0.
        return o instanceof PdfNumber ? ((PdfNumber) o).doubleValue() : 0;
    }

    private static float[] floats(PdfObject o, float[] dflt) {
        // The default is returned when the entry is absent or is not an array.
        return o instanceof PdfArray ? ((PdfArray) o).toFloatArray() : dflt;
    }
}
