/*
 * Holds an app Context and its package name, with static helpers that classify split names. A name
 * starting with "config." is a config split with no base module. A name containing ".config." is a
 * config split for the module named before it.
 */
package splitinstall;

import android.content.Context;

import playcore.Logger;

public final class SplitInstallInfoProvider {
    private final Context context;
    private final String packageName;
    private static final Logger LOGGER = new Logger("SplitInstallInfoProvider");

    SplitInstallInfoProvider(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * Splitting with limit 2 keeps the text before the first ".config.": "feature.config.en" gives
     * "feature", "feature" stays "feature", and "config.en" gives "".
     */
    public static String getBaseModuleName(String moduleName) {
        return !isConfigPrefixed(moduleName) ? moduleName.split("\\.config\\.", 2)[0] : "";
    }

    public static boolean isConfigPrefixed(String moduleName) {
        return moduleName.startsWith("config.");
    }

    public static boolean isConfigSplit(String moduleName) {
        return moduleName.startsWith("config.") || moduleName.contains(".config.");
    }
}
