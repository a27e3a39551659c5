/*
 * Robolectric tests for LocaleHelper and StyleManager. LocaleHelper reads .config/appLocale.txt
 * under the external files folder: a valid code gives a context whose first locale matches it, and
 * an unknown code returns the same context. StyleManager reads APP_STYLE_INDEX and APP_STYLE_NIGHT
 * from the app prefs. An out-of-range index is replaced by palette 0 and saved back, and the night
 * flag is reported by isNightMode.
 */
package app.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleAndStyleTest {
    /**
     * Writes a private static field by reflection; the tests use it to put LocaleHelper.localeTag
     * and StyleManager.styleIndex back to their start values before a call.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void appLocaleFileSetsTheLanguageAndRegion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File conf = new File(app.getExternalFilesDir(null), ".config");
        conf.mkdirs();
        // Resource-qualifier form: language, then "-r", then region. "pt-rBR" must become
        // Locale("pt", "BR") even with the trailing newline.
        Files.write(new File(conf, "appLocale.txt").toPath(), "pt-rBR\n".getBytes(StandardCharsets.UTF_8));
        set(LocaleHelper.class, "localeTag", "DEFAULT");
        Context wrapped = LocaleHelper.applyLocale(app);
        assertEquals(new Locale("pt", "BR"), wrapped.getResources().getConfiguration().getLocales().get(0));

        // An unknown code leaves the context as it is.
        Files.write(new File(conf, "appLocale.txt").toPath(), "zz-rQQ9".getBytes(StandardCharsets.UTF_8));
        set(LocaleHelper.class, "localeTag", "DEFAULT");
        // The very same application object comes back, not a wrapped copy.
        assertEquals(app, LocaleHelper.applyLocale(app));
        set(LocaleHelper.class, "localeTag", "DEFAULT");
    }

    @Test
    public void savedStyleIndexAndNightModePickTheTheme() throws Exception {
        // 40 is past the twelve palettes. commit writes synchronously, so applyTheme sees the
        // value.
        AppContext.loadAppPrefs(RuntimeEnvironment.getApplication()).edit()
                .putInt("APP_STYLE_INDEX", 40).putBoolean("APP_STYLE_NIGHT", false).commit();
        set(StyleManager.class, "styleIndex", -1);
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        StyleManager.applyTheme(a, true);
        // An index past the palettes falls back to palette 0 and is saved.
        assertEquals(0, AppContext.loadAppPrefs(a).getInt("APP_STYLE_INDEX", -1));
        assertFalse(StyleManager.isNightMode());

        AppContext.loadAppPrefs(a).edit().putBoolean("APP_STYLE_NIGHT", true).commit();
        // The night flag changes with no reset of styleIndex, so isNightMode follows the saved
        // flag on each applyTheme call.
        StyleManager.applyTheme(a, false);
        assertTrue(StyleManager.isNightMode());
    }
}
