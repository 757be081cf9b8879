/*
 * Adds no behavior to FormField; the constructor only passes the dictionary to the superclass.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class FormOtherField extends FormField {

    public FormOtherField(PdfDictionary formDictionary) throws ParseException {
        super(formDictionary);
    }
}
