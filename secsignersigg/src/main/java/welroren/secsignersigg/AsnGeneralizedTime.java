/*
 * Parses the content octets of a UTCTime or GeneralizedTime with a regular expression that differs
 * between the two only in the year width. It builds a LocalDateTime from the matched fields,
 * converts it to a Date using the optional zone, and prints it in UTC. A mismatch or an
 * out-of-range field becomes a ParseException.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ASN.1 GeneralizedTime or UTCTime (tag 24 or 23).
 */
public class AsnGeneralizedTime extends AsnElement {

    /** year, month, day, hour, [minute, [second]], [fraction], [Z or offset] */
    private static final String TIME = "(\\d{2})(\\d{2})(\\d{2})(\\d{2})?(\\d{2})?(?:[.,](\\d{1,9}))?(Z|[+-]\\d{4})?";
    /**
     * Both patterns share TIME, so groups 2 to 8 mean the same in each and only group 1 is four or
     * two digits wide.
     */
    private static final Pattern GENERALIZED = Pattern.compile("(\\d{4})" + TIME);
    private static final Pattern UTC = Pattern.compile("(\\d{2})" + TIME);

    private final Date date;

    /**
     * Reads the content of a UTCTime (tag 23; years 50-99 are 19xx) or GeneralizedTime (24). A time
     * without zone is taken as UTC.
     */
    AsnGeneralizedTime(int tag, byte[] b) throws ParseException {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        Matcher m = (tag == 23 ? UTC : GENERALIZED).matcher(s);
        try {
            if (!m.matches()) throw new DateTimeException(s);
            int year = Integer.parseInt(m.group(1));
            // Two-digit years pivot at 50: "49" gives 2049 and "50" gives 1950.
            if (tag == 23) year += year < 50 ? 2000 : 1900;
            // A missing minute, second or fraction counts as 0. The fraction is padded on the
            // right to nine digits of nanoseconds, so ".5" gives "500000000", half a second.
            LocalDateTime t = LocalDateTime.of(year, num(m.group(2)), num(m.group(3)), num(m.group(4)), num(m.group(5)),
                    num(m.group(6))).plusNanos(num(m.group(7) == null ? null : (m.group(7) + "00000000").substring(0, 9)));
            String zone = m.group(8);
            // An offset such as "+0130" is rewritten as "+01:30" for ZoneOffset.of.
            date = Date.from(t.toInstant(zone == null || zone.equals("Z") ? ZoneOffset.UTC
                    : ZoneOffset.of(zone.substring(0, 3) + ":" + zone.substring(3))));
        } catch (DateTimeException e) {
            // DateTimeException covers a regex mismatch, invalid fields such as month 13 and
            // malformed offsets, all reported at position 0.
            throw new ParseException("Invalid time: " + s, 0);
        }
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    public Date getDate() {
        return date;
    }

    /** Returns the time as "yyyy-MM-dd HH:mm:ss UTC". */
    @Override
    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    @Override
    public String format(String prefix, boolean CR) {
        return (CR ? prefix : "") + toString();
    }
}
