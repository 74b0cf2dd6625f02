package rs.lib.locale;

/**
 * English is the only language the app has, so texts come back as given.
 */
public class Translator {
    public static String translate(String text) {
        return text;
    }
}
