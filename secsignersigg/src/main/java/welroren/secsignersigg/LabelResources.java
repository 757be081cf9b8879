package welroren.secsignersigg;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of the labels and messages, read from labels.properties (UTF-8, keyed by number).
 * A language without its own labels file reads the English one.
 */
public final class LabelResources
{
    /**
     * The no-fallback control does not try the JVM default locale, so a language without its own
     * file lands on the base labels.properties.
     */
    private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private LabelResources()
    {
    }

    /**
     * @return The English text of label key.
     */
    public static String getLabel(int key)
    {
        return getLabel(key, null);
    }

    /**
     * @return The English text of label key.
     */
    public static String getString(int key)
    {
        return getLabel(key, null);
    }

    /**
     * @return The text of label key in the language (e.g. "en"); null for English.
     */
    static String getLabel(int key, String language)
    {
        // Locale.ROOT selects the base bundle directly.
        Locale locale = language == null ? Locale.ROOT : Locale.forLanguageTag(language);
        // Keys are decimal numbers; key 12 reads "12". A missing key throws
        // MissingResourceException.
        return ResourceBundle.getBundle("labels", locale, CONTROL).getString(Integer.toString(key));
    }
}
