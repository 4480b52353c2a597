package com.torrotix.air.i18n;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Translates messages. A message is its own key: the English text, with String.format
 * placeholders ("%s") for its arguments. Each key is looked up in the loaded bundles for the
 * current thread's locale; a key that no bundle holds is used as it is. The arguments are then
 * formatted into the text.
 */
public class TranslateUtil {

    private static final Logger log = Logger.getLogger(TranslateUtil.class);

    /*
     * Singleton Code
     */

    private static final TranslateUtil instance = new TranslateUtil();

    private static volatile List<Locale> supportedLocales = new ArrayList<Locale>();

    private static volatile Locale defaultLocale = Locale.getDefault();

    public static TranslateUtil getInstance() {
        return instance;
    }

    /**
     * Sets the locales that request headers are matched against.
     */
    public static void init(List<Locale> locales) {
        supportedLocales = new ArrayList<Locale>(locales);
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * The locale of every thread that has none of its own.
     */
    public static void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    /**
     * Translates with the singleton instance, e.g. i18n("No agent named %s", name).
     */
    public static String i18n(String key, Object... args) {
        return getInstance().getValue(key, args);
    }

    /**
     * The supported locale that best fits an Accept-Language header, trying its languages by
     * weight: an exact match first, then one that differs only in country or variant (so "fr-CA"
     * gives French, "pt" gives Brazilian Portuguese). Null when the header is missing or
     * malformed, or when nothing fits.
     */
    public static Locale getLocaleForRequestHeader(String acceptLanguageHeader) {
        Locale result = null;

        if (acceptLanguageHeader != null && acceptLanguageHeader.trim().length() > 0) {
            List<Locale.LanguageRange> ranges = null;
            try {
                ranges = Locale.LanguageRange.parse(acceptLanguageHeader);
            }
            catch (IllegalArgumentException e) {
                log.debug("Ignoring malformed Accept-Language header: " + acceptLanguageHeader);
            }

            List<Locale> locales = supportedLocales;
            if (ranges != null) {
                for (Locale.LanguageRange range : ranges) {
                    if (range.getWeight() == 0.0 || "*".equals(range.getRange())) {
                        continue;
                    }
                    List<Locale.LanguageRange> single = new ArrayList<Locale.LanguageRange>();
                    single.add(range);

                    result = Locale.lookup(single, locales);
                    if (result == null) {
                        List<Locale> filtered = Locale.filter(single, locales);
                        String language = range.getRange().split("-")[0];
                        if (filtered.isEmpty() && !"*".equals(language)) {
                            filtered = Locale.filter(Locale.LanguageRange.parse(language), locales);
                        }
                        if (!filtered.isEmpty()) {
                            result = filtered.get(0);
                        }
                    }
                    if (result != null) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /*
     * Instance Code
     */

    private final List<String> bundleNames = new CopyOnWriteArrayList<String>();

    private final ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();

    private TranslateUtil() {
    }

    /**
     * Adds a resource bundle, by base name, to those searched for translations. Bundles loaded
     * first win. A bundle that is not on the class path only logs a warning: its keys then stay
     * untranslated.
     */
    public void loadBundle(String baseName) {
        try {
            ResourceBundle.getBundle(baseName, getDefaultLocale(), getClassLoader(), getControl());
        }
        catch (MissingResourceException e) {
            log.warn("No resource bundle " + baseName + " for " + getDefaultLocale()
                    + " on the class path; messages in that locale stay untranslated");
        }
        bundleNames.add(baseName);
    }

    /**
     * The calling thread's locale, or the default locale if the thread has none.
     */
    public Locale getCurrentLocale() {
        Locale result = currentLocale.get();
        if (result == null) {
            result = getDefaultLocale();
        }
        return result;
    }

    /**
     * Sets the calling thread's locale; null makes the thread use the default locale again.
     */
    public void setCurrentLocale(Locale locale) {
        if (locale == null) {
            currentLocale.remove();
        }
        else {
            currentLocale.set(locale);
        }
    }

    /**
     * The key translated into the current thread's locale, with the arguments formatted in.
     */
    public String getValue(String key, Object... args) {
        Locale locale = getCurrentLocale();
        return format(locale, translate(key, locale), args);
    }

    /**
     * The key's text in the first loaded bundle that holds it, else the key itself.
     */
    private String translate(String key, Locale locale) {
        String result = key;
        if (key != null) {
            for (String baseName : bundleNames) {
                try {
                    ResourceBundle bundle =
                            ResourceBundle.getBundle(baseName, locale, getClassLoader(), getControl());
                    if (bundle.containsKey(key)) {
                        result = bundle.getString(key);
                        break;
                    }
                }
                catch (MissingResourceException e) {
                    // the bundle is absent: look in the next one
                }
            }
        }
        return result;
    }

    /**
     * Formats the arguments into the text. Without arguments the text is returned as it is, so a
     * lone "%" in it does no harm. A text whose placeholders do not fit the arguments is returned
     * unformatted rather than hiding the message it carries.
     */
    static String format(Locale locale, String text, Object... args) {
        String result = text;
        if (text != null && args != null && args.length > 0) {
            try {
                result = String.format(locale, text, args);
            }
            catch (IllegalFormatException e) {
                log.warn("Could not format message \"" + text + "\": " + e.getMessage());
            }
        }
        return result;
    }

    private ClassLoader getClassLoader() {
        return TranslateUtil.class.getClassLoader();
    }

    /**
     * Falls back from the requested locale to the base bundle, never to the JVM's locale.
     */
    private ResourceBundle.Control getControl() {
        return ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
    }
}
