package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

/**
 * The OCSP archive cutoff extension (RFC 6960): the responder keeps status information for certificates that expired after this date.
 */
public class ArchiveCutoffExtension extends Extension {

    private final Date date;

    ArchiveCutoffExtension(AsnSequence seq) throws ParseException {
        super(seq);
        // The extension value must parse to a GeneralizedTime; any other element makes the cast
        // throw ClassCastException, not ParseException.
        date = ((AsnGeneralizedTime) AsnParser.parse(getValue())).getDate();
    }

    public Date getDate() {
        return date;
    }
}
