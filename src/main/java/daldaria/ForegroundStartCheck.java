/*
 * Tests whether an object is a ForegroundServiceStartNotAllowedException; null and other types
 * give false.
 */
package daldaria;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundStartCheck {
    public static boolean isForegroundStartNotAllowed(Object e) {
        return e instanceof ForegroundServiceStartNotAllowedException;
    }
}
