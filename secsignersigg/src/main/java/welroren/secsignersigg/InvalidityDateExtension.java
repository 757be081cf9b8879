package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

/**
 * The invalidity date extension (2.5.29.24): the date the key is known or suspected to have been compromised.
 */
public class InvalidityDateExtension extends Extension {

    private final Date date;

    InvalidityDateExtension(AsnSequence seq) throws ParseException {
        super(seq);
        // The extension value has to parse as a GeneralizedTime; any other element fails the cast.
        date = ((AsnGeneralizedTime) AsnParser.parse(getValue())).getDate();
    }

    public Date getDate() {
        return date;
    }
}
