/*
 * Reads a locale tag once from a text file under the app's external files directory and applies it
 * to the Context passed in. From API 24 the result is a new configuration context. Below that, the
 * existing resources are updated in place. The static localeTag caches the outcome across calls.
 */
package app.taskutil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Applies the app locale read from ".config/appLocale.txt" in the external files directory.
 * Call applyLocale(context) from attachBaseContext(), e.g.:
 *
 *     protected void attachBaseContext(Context base) {
 *         base = LocaleHelper.applyLocale(base);
 *         super.attachBaseContext(base);
 *     }
 */
public abstract class LocaleHelper {
    /**
     * "DEFAULT" means the file has not been read yet. null means read but unusable, and then no
     * locale is applied.
     */
    private static String localeTag = "DEFAULT";

    public static Context applyLocale(Context context) {
        // The tag stays "DEFAULT" when the directory is missing, so the file is tried again next
        // call. A missing or empty file sets null and is not reread.
        if ("DEFAULT".equals(localeTag)) {
            // Read the locale file only while the tag is still unset
            File confDir = context.getExternalFilesDir(null);
            if (confDir != null && confDir.exists()) {
                File f = new File(confDir.getAbsolutePath() + "/.config/appLocale.txt");
                try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                    String line = reader.readLine();
                    if (line == null) localeTag = null;
                    else localeTag = line.trim();
                } catch (IOException e) {
                    localeTag = null;
                }
            }
        }

        if (localeTag != null) {
            return updateResources2(context, localeTag);
        }

        return context;
    }

    private static Context updateResources2(Context context, String language) {
        Locale locale;
        int ix = language.indexOf("-r");
        // Tags use the resource-folder form <lang>-r<REGION>. For "pt-rBR", ix is 2, giving
        // language "pt" and region "BR". A "-r" at index 0 or 1 makes the whole tag the language.
        if (ix > 1) {
            // The tag is either <lang> or <lang>-r<REGION>
            String r = language.substring(ix + 2);
            String l = language.substring(0, ix);
            locale = new Locale(l, r);
        } else
            locale = new Locale(language);

        try {
            // Used only as a check: either call throws when the locale has no three-letter code,
            // and then the context is returned with the default locale untouched.
            String iso3 = locale.getISO3Language(); //Gets the 3 letter ISO language code
            String iso3co = locale.getISO3Country(); //Gets the 3 letter ISO country code
        } catch (Exception e) {
            AppLog.error("Exception in updateResources(): ", e);
            e.printStackTrace();
            return context;
        }

        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = context.getResources().getConfiguration();
            // The chosen locale comes first, with "eng" second as the fallback in the list.
            configuration.setLocales(LocaleListFactory.toLocaleList(new Locale[]{locale,
                    new Locale("eng")}));
            // The new configuration context must be the one returned and used as the base context.
            // The original context keeps its old locale.
            context =  context.createConfigurationContext(configuration);
        } else {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return context;
    }


}
