package welroren.secsignersigg;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF colour space: its type code, and how its colour components map to an sRGB colour.
 * Type codes: 1 DeviceRGB, 2 DeviceCMYK, 3 DeviceGray, 4 CalGray, 5 Separation, 6 ICCBased,
 * 7 Indexed, 8 DeviceN, 9 CalRGB, 10 Lab, 11 Pattern; -1 for an unknown name.
 */
public class ColorSpaceInfo {

    /**
     * The index is the type code; entry 0 is null, so codes start at 1.
     */
    private static final String[] NAMES = {null, "DeviceRGB", "DeviceCMYK", "DeviceGray", "CalGray", "Separation",
            "ICCBased", "Indexed", "DeviceN", "CalRGB", "Lab", "Pattern"};

    private final int type;
    /** The base (Indexed, Pattern) or alternate (Separation, DeviceN, ICCBased) colour space. */
    private ColorSpaceInfo base;
    /** The colour table of an Indexed space. */
    private byte[] lookup;
    /** The tint transform of a Separation or DeviceN space. */
    private PdfObject function;
    private PdfDocument doc;

    private ColorSpaceInfo(int type) {
        this.type = type;
    }

    /**
     * Returns the colour space of a name (DeviceRGB, DeviceGray, ..., or an inline image
     * abbreviation); an unknown name gives DeviceGray.
     */
    public static ColorSpaceInfo forName(String name) {
        int type = typeOf(name);
        if (type < 0) {
            Logger.warn("Unknown colour space '" + name + "', using DeviceGray.");
            // An unknown name never gives type -1 here; it falls back to DeviceGray (3).
            type = 3;
        }
        return new ColorSpaceInfo(type);
    }

    public static String nameOf(int type) {
        // Type 0 and any out-of-range code give "unknown".
        return type > 0 && type < NAMES.length ? NAMES[type] : "unknown";
    }

    /**
     * Returns the Java colour space in which images of this type are built: grey for the grey
     * spaces, sRGB for the others (their samples are converted to RGB).
     */
    public static ColorSpace toColorSpace(int type) {
        // Only DeviceGray and CalGray build grey images.
        return ColorSpace.getInstance(type == 3 || type == 4 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
    }

    /**
     * Returns the type code of a colour space name or its inline image abbreviation, -1 if unknown.
     */
    public static int typeOf(String name) {
        // The abbreviations are checked before the full names, and "I" means Indexed.
        switch (name) {
            case "RGB": return 1;
            case "CMYK": return 2;
            case "G": return 3;
            case "I": return 7;
            default:
                for (int i = 1; i < NAMES.length; i++) {
                    if (NAMES[i].equals(name)) {
                        return i;
                    }
                }
                return -1;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Creates the colour space of a name or of an array like [/Indexed base hival lookup],
     * [/Separation name alternate tint], [/DeviceN names alternate tint], [/ICCBased stream],
     * [/Pattern base]; references are resolved through the document when it is given.
     */
    static ColorSpaceInfo create(PdfObject cs, PdfDocument doc) {
        cs = ShadingPattern.resolve(cs, doc);
        if (cs instanceof PdfName) {
            return forName(((PdfName) cs).getName());
        }
        List<PdfObject> list = new ArrayList<>();
        if (cs instanceof PdfArray) {
            PdfArray array = (PdfArray) cs;
            for (int i = 0; i < array.size(); i++) {
                list.add(ShadingPattern.resolve(array.get(i), doc));
            }
        }
        return create(list, doc);
    }

    /**
     * Creates the colour space of an array's elements (see {@link #create(PdfObject, PdfDocument)}).
     */
    static ColorSpaceInfo create(List<PdfObject> list, PdfDocument doc) {
        if (list.isEmpty() || !(list.get(0) instanceof PdfName)) {
            // An empty array, a non-array, or a first element that is not a name all give
            // DeviceGray.
            return new ColorSpaceInfo(3);
        }
        ColorSpaceInfo cs = forName(((PdfName) list.get(0)).getName());
        cs.doc = doc;
        switch (cs.type) {
            case 5:
            case 8:
                // A missing alternate gives DeviceGray. A missing tint transform stays null and is
                // handled in toColor.
                cs.base = list.size() > 2 ? create(list.get(2), doc) : forName("DeviceGray");
                cs.function = list.size() > 3 ? list.get(3) : null;
                break;
            case 6: {
                PdfObject stream = list.size() > 1 ? ShadingPattern.resolve(list.get(1), doc) : null;
                PdfObject n = stream instanceof PdfDictionary ? ((PdfDictionary) stream).lookup("N") : null;
                int components = (int) ShadingPattern.number(n);
                // The colour comes from a device space chosen by N: 1 gives DeviceGray, 4 gives
                // DeviceCMYK, and any other value gives DeviceRGB.
                cs.base = new ColorSpaceInfo(components == 1 ? 3 : components == 4 ? 2 : 1);
                break;
            }
            case 7: {
                cs.base = list.size() > 1 ? create(list.get(1), doc) : forName("DeviceRGB");
                // The lookup table is element 3. hival is not read, so the index is bounded only
                // by the table length.
                PdfObject table = list.size() > 3 ? ShadingPattern.resolve(list.get(3), doc) : null;
                if (table instanceof PdfString) {
                    cs.lookup = ((PdfString) table).getBytes();
                } else if (table instanceof PdfDictionary) {
                    cs.lookup = ((PdfDictionary) table).getDecodedData();
                }
                break;
            }
            case 11:
                cs.base = list.size() > 1 ? create(list.get(1), doc) : null;
                break;
            default:
                break;
        }
        return cs;
    }

    /**
     * Returns the number of colour components a colour in this space has.
     */
    int getComponentCount() {
        switch (type) {
            case 1: case 9: case 10: return 3;
            case 2: return 4;
            // ICCBased counts from its device base. Indexed, Separation, DeviceN and Pattern give
            // 1.
            case 6: return base.getComponentCount();
            default: return 1;
        }
    }

    /**
     * Converts colour components of this space into an sRGB colour.
     */
    Color toColor(float[] c) {
        switch (type) {
            case 1:
            case 9:
                // With fewer than 3 components, the first one is used as grey.
                return c.length < 3 ? gray(c) : new Color(clamp(c[0]), clamp(c[1]), clamp(c[2]));
            case 2: {
                if (c.length < 4) {
                    return gray(c);
                }
                // Plain CMYK conversion. For example, C=M=Y=0 and K=0.5 give k=0.5 and RGB (0.5,
                // 0.5, 0.5).
                float k = 1 - clamp(c[3]);
                return new Color((1 - clamp(c[0])) * k, (1 - clamp(c[1])) * k, (1 - clamp(c[2])) * k);
            }
            case 5:
            case 8: {
                float[] out = ShadingPattern.evaluate(function, doc, c);
                // Without a tint result, the colour is grey at 1 minus the first component, so
                // tint 1 gives black.
                return out != null ? base.toColor(out) : gray(new float[] {1 - clamp(c.length > 0 ? c[0] : 1)});
            }
            case 6:
                return base.toColor(c);
            case 7: {
                int n = base.getComponentCount();
                // The index is truncated to an int. Components past the end of the table stay 0.
                // For an RGB base, index 2 reads bytes 6 to 8.
                int index = c.length > 0 ? (int) c[0] : 0;
                float[] entry = new float[n];
                for (int i = 0; i < n && lookup != null && (index * n + i) < lookup.length; i++) {
                    entry[i] = (lookup[index * n + i] & 0xFF) / 255f;
                }
                return base.toColor(entry);
            }
            case 10:
                return lab(c);
            case 11:
                // A Pattern without a base space gives black.
                return base != null ? base.toColor(c) : Color.black;
            default:
                return gray(c);
        }
    }

    /** Converts CIE L*a*b* (D50 white) into sRGB through the CIE XYZ space. */
    private static Color lab(float[] c) {
        if (c.length < 3) {
            return gray(c);
        }
        // For example, L=100 and a=b=0 give f=1 for all three, so XYZ equals the D50 white.
        double fy = (c[0] + 16) / 116.0;
        double[] f = {fy + c[1] / 500.0, fy, fy - c[2] / 200.0};
        double[] white = {0.9642, 1.0, 0.8249};
        float[] xyz = new float[3];
        for (int i = 0; i < 3; i++) {
            // This inverts the CIE f function: a cube above 6/29, and a linear segment below it,
            // where 3*36/841 equals 3*(6/29)^2.
            double v = f[i] > 6 / 29.0 ? f[i] * f[i] * f[i] : 3 * 36 / 841.0 * (f[i] - 4 / 29.0);
            xyz[i] = (float) (v * white[i]);
        }
        float[] rgb = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ).toRGB(xyz);
        return new Color(rgb[0], rgb[1], rgb[2]);
    }

    private static Color gray(float[] c) {
        float g = clamp(c.length > 0 ? c[0] : 0);
        return new Color(g, g, g);
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
