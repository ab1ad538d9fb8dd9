package se.syvolor.ledger.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Hanterar internationalisering (i18n) för programmet.
 * 
 * Denna klass laddar språkfilerna (ResourceBundle "messages")
 * och tillhandahåller metoder för att hämta översatta texter.
 * 
 * Användning:
 * - Lang.get("menu.file") - Hämta text för en nyckel
 * - Lang.get("import.complete", "42", "5") - Med parametrar
 * - Lang.setLocale(Locale.ENGLISH) - Byt språk
 */
public class Lang {

    private static final String BUNDLE_NAME = "messages";
    /**
     * Volatile so a language switch on one thread is seen by all readers without locking.
     */
    private static volatile Locale currentLocale = Locale.of("sv");
    /**
     * Must come after currentLocale, since static fields initialise in order and loadBundle reads
     * the locale.
     */
    private static volatile ResourceBundle bundle = loadBundle();

    // Privat konstruktor förhindrar instansiering
    private Lang() {
    }

    /**
     * Hämtar en översatt text för given nyckel.
     * 
     * @param key Nyckeln i ResourceBundle (t.ex. "menu.file")
     * @return Översatt text, eller nyckeln inom hakparenteser om nyckeln saknas
     */
    public static String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            System.err.println("⚠ Saknad språknyckel: " + key);
            // A missing key shows as "[key]" instead of throwing, so a missing translation is
            // visible in the UI but not fatal.
            return "[" + key + "]";
        }
    }

    /**
     * Hämtar en översatt text med parametrar.
     * 
     * Exempel: Lang.get("import.complete", "42", "5")
     * message: "Import complete: {0} entries, {1} errors"
     * result: "Import complete: 42 entries, 5 errors"
     * 
     * @param key  Nyckeln i ResourceBundle
     * @param args Parametrar som ska ersätta {0}, {1}, etc.
     * @return Formaterad text
     */
    public static String get(String key, String... args) {
        String message = get(key);
        try {
            // MessageFormat treats a single quote as an escape, so translations with apostrophes
            // need them doubled.
            return MessageFormat.format(message, (Object[]) args);
        } catch (IllegalArgumentException e) {
            System.err.println("⚠ Formateringsfel för nyckel: " + key);
            // On a bad pattern the unformatted text is returned with its placeholders still in it.
            return message;
        }
    }

    /**
     * Byter språk i hela applikationen.
     * 
     * @param locale Den nya locale (t.ex. Locale.ENGLISH)
     */
    public static void setLocale(Locale locale) {
        currentLocale = locale;
        // Locale is set before reloading because loadBundle reads currentLocale.
        bundle = loadBundle();
    }

    /**
     * Hämtar nuvarande locale.
     * 
     * @return Den aktuella locale, standard är svenska
     */
    public static Locale getLocale() {
        return currentLocale;
    }

    /**
     * Laddar ResourceBundle för nuvarande locale.
     * 
     * Om filen saknas används STANDARD (messages.properties) som fallback.
     * 
     * @return ResourceBundle med språkdata
     */
    private static ResourceBundle loadBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME, currentLocale);
    }
}
