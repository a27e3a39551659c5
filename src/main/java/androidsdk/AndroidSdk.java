/*
 * Checks the running device's API level, Build.VERSION.SDK_INT, against a required minimum, either
 * as a boolean test or by throwing IllegalArgumentException.
 */
package androidsdk;

import android.os.Build;

import com.google.api.client.util.Preconditions;

public abstract class AndroidSdk {

    public static void requireSdk(int n) {
        Preconditions.checkArgument(isSdkAtLeast(n),"running on Android SDK level %s but requires minimum %s",Build.VERSION.SDK_INT,n);
    }

    public static boolean isSdkAtLeast(int n) {
        return Build.VERSION.SDK_INT >= n;
    }
}
