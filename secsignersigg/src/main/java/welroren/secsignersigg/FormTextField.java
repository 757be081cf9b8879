/*
 * Fills a PDF text form field. setValue reads the widget rectangle and the default appearance
 * string (DA), picks a font size and vertical offset through the two static helpers, and finds the
 * font's resource dictionary with findFontResources, or a fallback key from findFallbackFontKey.
 * It then writes a new or edited normal appearance stream. Each changed object goes to the
 * IncrementalUpdate through store or addCopy, and the field dictionary is stored last so it
 * carries the new V, DV and any new AP. Both private lookups search for DR in the same order: the
 * field, then the AcroForm, then the resources of an existing appearance.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormTextField extends FormField {

    /**
     * TextLayout.fitFontSize gets the width left after both paddings, cast to int, and the
     * starting size; e.g. width 100.6 with paddings of 1 gives 98, and a zero size on a height of
     * 20 starts at 15.
     */
    public static float computeFontSize(float fontSize, float padLeft, float padRight, PdfRectangle rect, String text) {
        // a font size of 0 means auto size: start from three quarters of the field height
        if (fontSize == 0) {
            fontSize = rect.height * 0.75f;
        }
        return TextLayout.fitFontSize(text, (int) (rect.width - (padLeft + padRight)), true, fontSize);
    }

    /**
     * Bottom offset that centres a box of the font size within the rectangle's height; e.g. height
     * 20 and size 15 give 2.5, and a size larger than the height gives a negative offset.
     */
    public static float computeVerticalOffset(float fontSize, PdfRectangle rectangle) {
        return (rectangle.height - fontSize) * 0.5f;
    }

    public FormTextField(PdfDictionary formDictionary) throws ParseException {
        super(formDictionary);
    }

    public void setValue(IncrementalUpdate incrementalUpdate, String text) throws ParseException, PdfException {
        PdfObject rectObject = incrementalUpdate.resolve(this.fieldDictionary, "Rect");
        if (rectObject == null) {
            throw new PdfException("No Rect found while setting value of form textfield (" + this.getName() + ")");
        }
        if (!(rectObject instanceof PdfArray)) {
            throw new PdfException("Rect is not an array while setting value of form textfield" +
              " (" + this.getName() + ")");
        }

        PdfRectangle widgetRect = PdfRectangle.fromArray((PdfArray) rectObject);

        PdfObject daObject = incrementalUpdate.resolve(this.fieldDictionary, "DA");
        if (daObject == null) {
            daObject = incrementalUpdate.resolve(incrementalUpdate.getAcroForm(), "DA");
        }
        if (daObject == null) {
            throw new PdfException("No DA found while setting value of form textfield" +
              " (" + this.getName() + ")");
        }
        if (!(daObject instanceof PdfString)) {
            throw new PdfException("DA is not an string while setting value of form textfield" +
              " (" + this.getName() + ")");
        }

        // Splits DA on single spaces and drops the empty pieces that runs of spaces leave, e.g.
        // "/Helv  12 Tf 0 g" becomes /Helv, 12, Tf, 0, g.
        String[] da = Arrays.stream(((PdfString) daObject).getText().split(" ")).filter(s -> !s.isEmpty()).toArray(String[]::new);

        int fontKeyIndex = 0, fontSizeIndex = 0;
        String fontKey = null;
        float fontSize = 0;
        // The first token starting with a slash is the font name and the token after it is the
        // size; a name that is the last token makes da[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a non-numeric next token throws
        // NumberFormatException.
        for (int i = 0; i < da.length; ++i) {
            if (da[i].startsWith("/")) {
                fontKeyIndex = i;
                fontSizeIndex = i + 1;
                fontKey = da[i].substring(1);
                fontSize = Float.valueOf(da[fontSizeIndex]);
                break;
            }
        }
        if (fontKey == null) {
            throw new PdfException("DA has no font key while setting value of form textfield" +
              " (" + this.getName() + ")");
        }

        final float PADDING_LEFT = 1;
        final float PADDING_RIGHT = 1;

        float calculatedFontSize = computeFontSize(fontSize, PADDING_LEFT, PADDING_RIGHT, widgetRect, text);
        float verticalOffset = computeVerticalOffset(calculatedFontSize, widgetRect);
        // The computed size is written back into the DA tokens, so the DA line emitted into the
        // generated stream sets the font at that size.
        da[fontSizeIndex] = String.valueOf(calculatedFontSize);

        // If no DR holds the DA font, the first font key of a DR is used instead, and the DA token
        // is rewritten so the stream names a font that the resources actually hold.
        PdfDictionary fontResources = findFontResources(incrementalUpdate, fontKey);
        if (fontResources == null) {
            fontKey = findFallbackFontKey(incrementalUpdate);
            if (fontKey == null) {
                throw new PdfException("Cannot find a fallback font key while setting value of form textfield" +
                  " (\"" + this.getName() + "\")");
            }

            da[fontKeyIndex] = "/" + fontKey;

            fontResources = findFontResources(incrementalUpdate, fontKey);
        }

        PdfDictionary fontDictionary = (PdfDictionary) incrementalUpdate.resolve(fontResources, "Font");
        String encodedText = incrementalUpdate.loadFont((PdfDictionary) incrementalUpdate.resolve(fontDictionary, fontKey)).encode(text);

        StringBuilder newContent = new StringBuilder();

        // The generated stream marks its content as /Tx, saves the graphics state, clips to a
        // rectangle of the widget's size at the origin, then, inside a text object, positions at
        // the left padding and vertical offset, replays the DA operators and shows the text; e.g.
        // a 100 by 20 widget at size 15 gives the text matrix 1 0 0 1 1.0 2.5.
        newContent.append("/Tx BMC\n");
        newContent.append("q\n");
        newContent.append("0 0 ").append(widgetRect.width).append(" ").append(widgetRect.height).append(" re\n");
        newContent.append("W\n");
        newContent.append("n\n");
        newContent.append("BT\n");
        newContent.append("1 0 0 1 ").append(PADDING_LEFT).append(" ").append(verticalOffset).append(" Tm").append("\n");
        newContent.append(String.join(" ", da)).append("\n");
        newContent.append(encodedText).append(" Tj\n");
        newContent.append("ET\n");
        newContent.append("Q\n");
        newContent.append("EMC\n");

        PdfDictionary apDictionary = incrementalUpdate.resolveAs(this.fieldDictionary, "AP", PdfDictionary.class);
        PdfDictionary normalAppearance = apDictionary != null ? incrementalUpdate.resolveAs(apDictionary, "N", PdfDictionary.class) : null;

        if (apDictionary != null && normalAppearance != null) {
            byte[] normalAppearanceData = normalAppearance.getStreamData();
            if (normalAppearanceData != null) {
                // The first text-drawing operator is swapped for one showing the new text and
                // later ones are dropped, so exactly one string is drawn from this stream.
                List<ContentOperator> operators = ContentParser.parse(normalAppearanceData);
                ContentOperator tjOperator = new ContentOperator(21610, ByteUtil.toOperands(new byte[][]{encodedText.getBytes(StandardCharsets.UTF_8)}));
                boolean changed = false;
                List<ContentOperator> newOperators = new ArrayList<>(operators.size());
                for (ContentOperator op : operators) {
                    // Find existing text drawing operators (Tj, TJ) and replace the first of them with our generated Tj operator
                    if (op.opcode == 21610 || op.opcode == 21578) {
                        if (!changed) {
                            newOperators.add(tjOperator);
                            changed = true;
                        }
                        // Remove all other text drawing operators
                    } else {
                        newOperators.add(op);
                    }
                }

                // When an operator was swapped, the edited old stream replaces the generated one
                // and keeps its own positioning and font operators, so the computed size and
                // offset are not used on this path.
                if (changed) {
                    newContent = new StringBuilder(ContentParser.serialize(newOperators));
                } else {
                    // Put the existing appearance stream in front of our stream so that our text
                    // is drawn over the existing stream's content.
                    newContent.insert(0, new String(normalAppearanceData, StandardCharsets.UTF_8));
                }
            }

            byte[] newAppearanceData = newContent.toString().getBytes(StandardCharsets.UTF_8);
            normalAppearance.setStreamData(newAppearanceData, true);

            // If any other field uses this appearance stream, create a new copy for this field
            boolean shared = false;
            // Looks through the other text fields, told apart by name, for a normal appearance
            // that has this one's object number.
            for (FormField formField : incrementalUpdate.getFormFields()) {
                if (!formField.hasType("Tx") || formField.getName().equals(this.getName())) {
                    continue;
                }
                PdfObject otherAppearance = formField.getNormalAppearance();
                if (otherAppearance != null && otherAppearance.getObjectNumber() == normalAppearance.getObjectNumber()) {
                    shared = true;
                    break;
                }
            }

            // A shared stream gets an added copy that this field's AP points to, and only that
            // copy and the AP dictionary are stored, not the edited original; an unshared stream
            // is stored as it is.
            if (shared) {
                PdfIndirectObject newApStream = incrementalUpdate.addCopy(normalAppearance.copy(), true);
                apDictionary.put("N", new PdfReference(newApStream));
                incrementalUpdate.store(apDictionary);
            } else {
                incrementalUpdate.store(normalAppearance);
            }

        } else {
            // Without an existing appearance, a new form XObject is built: BBox spans the widget's
            // size, the identity matrix maps it unchanged, and Resources copies the DR found above
            // so the DA font name resolves.
            apDictionary = new PdfDictionary(incrementalUpdate.getDocument());

            normalAppearance = new PdfDictionary(incrementalUpdate.getDocument());
            normalAppearance.put("BBox", new PdfArray(new PdfRectangle(0, 0, widgetRect.width, widgetRect.height).toArray()));
            normalAppearance.put("Matrix", new PdfArray(new int[]{1, 0, 0, 1, 0, 0}));
            normalAppearance.put("Resources", fontResources.copy());
            normalAppearance.put("Subtype", new PdfName("/Form"));
            normalAppearance.put("Type", new PdfName("/XObject"));

            byte[] newAppearanceData = newContent.toString().getBytes(StandardCharsets.UTF_8);
            normalAppearance.setStreamData(newAppearanceData, true);

            // The stream is stored first so that N can refer to its indirect object.
            PdfIndirectObject newNormalAppearance = incrementalUpdate.store(normalAppearance);

            apDictionary.put("N", new PdfReference(newNormalAppearance));

            fieldDictionary.put("AP", apDictionary);
        }

        // V and DV both receive the text, and the field dictionary is stored after the AP work so
        // the stored version includes an AP set in the branch above.
        this.fieldDictionary.put("V", new PdfString(text));
        this.fieldDictionary.put("DV", new PdfString(text));

        incrementalUpdate.store(this.fieldDictionary);
    }

    /**
     * Returns a /DR dictionary that includes the given fontKey in its Font dictionary,
     * or null if there is none.
     */
    private final PdfDictionary findFontResources(IncrementalUpdate incrementalUpdate, String fontKey) throws ParseException, PdfException {
        // Looks for DR in the field, then in the AcroForm, then in the first appearance under AP
        // that has a Resources dictionary, in the order getKeys lists them; finding none, or a
        // non-dictionary, throws PdfException.
        PdfObject fontResourcesDR = fieldDictionary.get("DR");
        if (fontResourcesDR == null) {
            fontResourcesDR = incrementalUpdate.resolve(incrementalUpdate.getAcroForm(), "DR");
        }
        if (fontResourcesDR == null) {
            // Try searching for appropriate font resources by using a resource dictionary from an existing appearance stream.
            Logger.warn("Couldn't find DR while setting value of form textfield (" + getName() + "). " +
              "Trying to search for existing resources in AP");

            PdfDictionary appearanceDictionary = fieldDictionary.getAs("AP", PdfDictionary.class);
            if (appearanceDictionary != null) {
                for (String appearanceKey : appearanceDictionary.getKeys().toArray(new String[0])) {
                    PdfDictionary appearance = appearanceDictionary.getAs(appearanceKey, PdfDictionary.class);
                    if (appearance != null) {
                        PdfDictionary resources = appearance.getAs("Resources", PdfDictionary.class);
                        if (resources != null) {
                            fontResourcesDR = resources;
                            break;
                        }
                    }
                }
            }
        }
        if (fontResourcesDR == null) {
            throw new PdfException("No DR found while setting value of form textfield" +
              " (" + this.getName() + ")");
        }
        if (!(fontResourcesDR instanceof PdfDictionary)) {
            throw new PdfException("DR is not a dictionary while setting value of form textfield" +
              " (" + this.getName() + ")");
        }

        // A DR that lacks the key is swapped for the AcroForm's DR, which is returned only if it
        // is a dictionary holding the key; otherwise null is returned and setValue turns to a
        // fallback key.
        if (!hasFontKey(incrementalUpdate, (PdfDictionary) fontResourcesDR, fontKey)) {
            fontResourcesDR = incrementalUpdate.resolve(incrementalUpdate.getAcroForm(), "DR");
        }

        if (fontResourcesDR instanceof PdfDictionary && hasFontKey(incrementalUpdate, (PdfDictionary) fontResourcesDR, fontKey)) {
            return (PdfDictionary) fontResourcesDR;
        }

        Logger.warn("Cannot find a DR with font key \"" + fontKey + "\" while setting " +
          "value of form textfield (" + this.getName() + ")");

        return null;
    }

    /**
     * Uses the same DR search as findFontResources and returns the first font key of that DR; if
     * it has none, the AcroForm's DR is tried, and PdfException is thrown if that is not a
     * dictionary or also has no font keys.
     */
    private final String findFallbackFontKey(IncrementalUpdate incrementalUpdate) throws ParseException, PdfException {
        PdfObject fontResourcesDR = fieldDictionary.get("DR");
        if (fontResourcesDR == null) {
            fontResourcesDR = incrementalUpdate.resolve(incrementalUpdate.getAcroForm(), "DR");
        }
        if (fontResourcesDR == null) {
            // Try searching for appropriate font resources by using a resource dictionary from an existing appearance stream.
            Logger.warn("Couldn't find DR while setting value of form textfield (" + getName() + "). " +
              "Trying to search for existing resources in AP");

            PdfDictionary appearanceDictionary = fieldDictionary.getAs("AP", PdfDictionary.class);
            if (appearanceDictionary != null) {
                for (String appearanceKey : appearanceDictionary.getKeys().toArray(new String[0])) {
                    PdfDictionary appearance = appearanceDictionary.getAs(appearanceKey, PdfDictionary.class);
                    if (appearance != null) {
                        PdfDictionary resources = appearance.getAs("Resources", PdfDictionary.class);
                        if (resources != null) {
                            fontResourcesDR = resources;
                            break;
                        }
                    }
                }
            }
        }
        if (fontResourcesDR == null) {
            throw new PdfException("No DR found while setting value of form textfield" +
              " (" + this.getName() + ")");
        }
        if (!(fontResourcesDR instanceof PdfDictionary)) {
            throw new PdfException("DR is not a dictionary while setting value of form textfield" +
              " (" + this.getName() + ")");
        }

        List<String> fontResourceKeys = listFontKeys(incrementalUpdate, (PdfDictionary) fontResourcesDR);
        if (fontResourceKeys.isEmpty()) {
            fontResourcesDR = incrementalUpdate.resolve(incrementalUpdate.getAcroForm(), "DR");
            if (!(fontResourcesDR instanceof PdfDictionary)) {
                throw new PdfException(
                  "DR is not a dictionary while searching for a fallback font-key and " +
                    "setting the value of form textfield (" + this.getName() + ")");
            }
            fontResourceKeys = listFontKeys(incrementalUpdate, (PdfDictionary) fontResourcesDR);
            if (fontResourceKeys.isEmpty()) {
                throw new PdfException(
                  "Cannot find a DR with a font key while searching for a fallback font-key and " +
                    "setting the value of form textfield (" + this.getName() + ")");
            }
        }
        return fontResourceKeys.get(0);
    }

    /**
     * Resolves the Font entry and returns its keys; a missing Font entry, or one that does not
     * resolve to a dictionary, gives an empty list, which findFallbackFontKey treats as having no
     * font.
     */
    private final List<String> listFontKeys(IncrementalUpdate incrementalUpdate, PdfDictionary resources) throws ParseException {
        if (!resources.containsKey("Font")) {
            return new ArrayList<>();
        }

        PdfObject fontDictionary = incrementalUpdate.resolve(resources, "Font");
        if (fontDictionary instanceof PdfDictionary) {
            return ((PdfDictionary) fontDictionary).getKeys();
        }

        return new ArrayList<>();
    }

    /**
     * Exact, case-sensitive match; setValue passes the DA name with its leading slash already
     * removed.
     */
    private final boolean hasFontKey(IncrementalUpdate incrementalUpdate, PdfDictionary resources, String fontKey) throws ParseException {
        return listFontKeys(incrementalUpdate, resources).stream().anyMatch(key -> key.equals(fontKey));
    }
}
