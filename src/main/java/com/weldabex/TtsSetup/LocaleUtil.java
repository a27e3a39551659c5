package com.weldabex.TtsSetup;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Voice locales as the speech screens pass them ("en_US", "en-US", "eng-USA"), and the
 * three-letter language codes that name the rule files (replace-eng.txt).
 */
public abstract class LocaleUtil {
    /** A null or empty string gives the default locale. */
    public static Locale fromString(String locale) {
        if (locale == null || locale.isEmpty())
            return Locale.getDefault();
        String[] parts = locale.split("[-_]", 3);
        if (parts.length == 1)
            return new Locale(parts[0]);
        if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /** The ISO 639-2 code, e.g. "eng"; a language without one keeps its own code. */
    public static String getLangCode(Locale locale) {
        try {
            return locale.getISO3Language();
        } catch (MissingResourceException e) {
            return locale.getLanguage();
        }
    }
}
