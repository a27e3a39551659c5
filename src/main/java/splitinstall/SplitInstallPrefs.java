/*
 * Reads and clears the module names stored under "modules_to_uninstall_if_emulated" in the private
 * preferences file "playcore_split_install_internal". Both methods lock on the SplitInstallPrefs
 * class, so all instances share one lock.
 */
package splitinstall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class SplitInstallPrefs {
    private final Context context;

    public SplitInstallPrefs(Context context) {
        this.context = context;
    }

    private final SharedPreferences getPreferences() {
        SharedPreferences prefs = this.context.getSharedPreferences("playcore_split_install_internal", 0);
        return(prefs);
    }

    /**
     * Never returns null: a missing key, a null result or any exception while reading all give an
     * empty set.
     */
    public final Set getModulesToUninstall() {
        Set modexs;
        Class<SplitInstallPrefs> preferencesMoving = SplitInstallPrefs.class;
        synchronized (preferencesMoving) {
            try {
                modexs = this.getPreferences().getStringSet("modules_to_uninstall_if_emulated", new HashSet());
                if (modexs == null) modexs = new HashSet();
            }
            catch (Exception e) {
                modexs = new HashSet();
            }
            return modexs;
        }
    }

    /**
     * Stores an empty set instead of removing the key; apply writes to disk asynchronously, so the
     * lock covers only queuing the edit.
     */
    public final void clearModulesToUninstall() {
        Class<SplitInstallPrefs> class_ = SplitInstallPrefs.class;
        synchronized (class_) {
            this.getPreferences().edit().putStringSet("modules_to_uninstall_if_emulated", new HashSet<>()).apply();
        }
    }
}
