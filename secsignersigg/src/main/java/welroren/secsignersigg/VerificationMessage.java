package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One line of a verification report: a message code, whose text is label 60000000 + code, and an
 * optional value (a text, a date, or another message code whose text is the value). Code 14
 * separates blocks, 2000-2999 are headings and 3000 is the main heading.
 */
public class VerificationMessage
{
    /**
     * Message codes and value codes map to labels at the same offset, e.g. code 14 is label
     * 60000014.
     */
    private static final int LABEL_BASE = 60000000;

    private final int code;
    private final Object value;
    /**
     * Null until setColor; once set it overrides the colour taken from the code.
     */
    private String color;

    public VerificationMessage(int code)
    {
        this.code = code;
        this.value = null;
    }

    public VerificationMessage(int code, Date value)
    {
        this.code = code;
        this.value = value;
    }

    public VerificationMessage(int code, String value)
    {
        this.code = code;
        this.value = value;
    }

    /**
     * @param valueCode The message code whose text is the value.
     */
    public VerificationMessage(int code, int valueCode)
    {
        this.code = code;
        this.value = Integer.valueOf(valueCode);
    }

    public int getCode()
    {
        return code;
    }

    /**
     * @return The message's text in the language (e.g. "en").
     */
    public String getText(String language)
    {
        return LabelResources.getLabel(LABEL_BASE + code, language);
    }

    /**
     * @return The value as text in the language, or null when the message has none. A date is
     *         given in UTC.
     */
    public String getValue(String language)
    {
        if (value instanceof Integer)
            return LabelResources.getLabel(LABEL_BASE + (Integer) value, language);
        if (value instanceof Date)
        {
            // Medium date, long time. A null language falls back to English.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, language == null ? Locale.ENGLISH : Locale.forLanguageTag(language));
            // Fixed to UTC so the text does not depend on the default zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date) value);
        }
        // A message without a value gives null here. The constructors only allow String, Date or
        // Integer, so this cast meets only a String.
        return (String) value;
    }

    /**
     * @return The background colour of the text as hex RGB: the one set, or by code class green
     *         (4xxx), yellow (5xxx), red (6xxx), white (others).
     */
    public String getTextColor()
    {
        if (color != null)
            return color;
        // Integer division picks the thousands, e.g. 4123 / 1000 = 4, green. Negative codes and
        // codes of 7000 and up are white.
        switch (code / 1000)
        {
            case 4:
                return "c8fdcd";
            case 5:
                return "dce455";
            case 6:
                return "ffb4b4";
            default:
                return "ffffff";
        }
    }

    /**
     * @return The background colour of the value, the same as the text's.
     */
    public String getValueColor()
    {
        return getTextColor();
    }

    /**
     * Sets the background colour (hex RGB) of text and value.
     */
    public void setColor(String color)
    {
        this.color = color;
    }

    public boolean isSeparator()
    {
        return code == 14;
    }

    public boolean isHeading()
    {
        // The range includes 3000, so the main heading is also a heading.
        return code >= 2000 && code <= 3000;
    }

    public boolean isMainHeading()
    {
        return code == 3000;
    }
}
