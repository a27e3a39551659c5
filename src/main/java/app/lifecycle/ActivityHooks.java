package app.lifecycle;

import android.app.Activity;

/**
 * Attach-time hook, called by each screen right after the app locale is applied in
 * attachBaseContext. This plug-in registers no per-activity work there, so it only marks the
 * point where such work would run.
 */
public abstract class ActivityHooks {
    public static void attach(Activity activity) {
    }
}
