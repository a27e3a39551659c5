/*
 * Builds an Android LocaleList from a Locale array. The class is marked as needing API 24, so
 * callers must check the SDK level first, as LocaleHelper does.
 */
package app.taskutil;

import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.RequiresApi;

import java.util.Locale;

public abstract class LocaleListFactory {
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static LocaleList toLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
