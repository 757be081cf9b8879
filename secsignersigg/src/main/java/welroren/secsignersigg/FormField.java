package welroren.secsignersigg;

/**
 * A field of an interactive form (AcroForm). The field dictionary may inherit /FT from its
 * /Parent; the name joins the partial names /T of the field and its ancestors with dots.
 */
public abstract class FormField {

    public PdfDictionary fieldDictionary;

    public FormField(PdfDictionary fieldDictionary) {
        this.fieldDictionary = fieldDictionary;
    }

    /**
     * @return The fully qualified name, e.g. "address.city".
     */
    public String getName() {
        StringBuilder name = new StringBuilder();
        // Walks up the Parent chain and puts each ancestor's T in front: T "city" under T
        // "address" gives "address.city". Fields without T add nothing.
        for (PdfDictionary field = fieldDictionary; field != null; field = field.getAs("Parent", PdfDictionary.class)) {
            PdfString partial = field.getAs("T", PdfString.class);
            if (partial != null) {
                name.insert(0, name.length() > 0 ? partial.getText() + "." : partial.getText());
            }
        }
        return name.toString();
    }

    /**
     * @return The /N entry of the field's appearance dictionary as it stands (a reference to the
     *         appearance stream, or a dictionary of appearance states); null when missing.
     */
    public PdfObject getNormalAppearance() {
        PdfDictionary appearance = fieldDictionary.getAs("AP", PdfDictionary.class);
        // N is returned unresolved, so a reference keeps its object number for comparison.
        return appearance == null ? null : appearance.get("N");
    }

    /**
     * @return True when the field type /FT, here or inherited, is the given one (Tx, Btn, Ch, Sig).
     */
    public boolean hasType(String type) {
        // The nearest FT decides, even when an ancestor has a different one.
        for (PdfDictionary field = fieldDictionary; field != null; field = field.getAs("Parent", PdfDictionary.class)) {
            PdfName fieldType = field.getAs("FT", PdfName.class);
            if (fieldType != null) {
                return fieldType.nameEquals(type);
            }
        }
        return false;
    }
}
