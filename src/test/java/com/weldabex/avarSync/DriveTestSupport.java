/*
 * Sets up the device for the Drive tests. device() first clears the named static fields of
 * GoogleDriveSupport, ChromeSyncService, AvarConnector, AndroidIds and StateSyncService, so no
 * instance, folder or connection state leaks from an earlier test. It then fixes ANDROID_ID,
 * optionally installs the Play services package and a Google account, starts StubServer and resets
 * DriveServer. installReader() adds the reader package at a chosen version code. device() must run
 * before any test code touches those classes.
 */
package com.weldabex.avarSync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.weldabex.avarSync.chrome.ChromeSyncService;
import com.weldabex.avarSync.chrome.GoogleDriveSupport;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import stubserver.DriveServer;
import stubserver.StubServer;

/** The device's part for the Drive tests: Play services, a Google account, the Drive stand-in. */
public final class DriveTestSupport {
    /**
     * The account added when device() is called with account set to true; tests compare the
     * selected credential against it.
     */
    public static final String ACCOUNT = "reader@example.com";
    /**
     * Written as the secure ANDROID_ID, so each test sees the same device id.
     */
    public static final String DEVICE = "dev1";

    public static Application device(boolean playServices, boolean account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every name is tried on every class; clear skips the names a class does not declare, so
        // the list is the union across all five classes.
        for (Class<?> c : new Class<?>[] {GoogleDriveSupport.class, ChromeSyncService.class, daldaria.AvarConnector.class,
                app.state.AndroidIds.class, StateSyncService.class})
            for (String name : new String[] {"instance", "syncManager", "syncFolder", "defaultPath", "cachedId",
                    "connected", "lastRemoteCleanTime", "connectivityManager", "foregroundStarted", "wakeLock", "wifiLock"})
                clear(c, name);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        if (playServices) {
            // Only the package name is set; installing the package is all that makes Play services
            // count as present here.
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        if (account)
            shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        StubServer.start();
        // Called on each setup, so Drive data stored by an earlier test is reset.
        DriveServer.INSTANCE.reset();
        return app;
    }

    /** Installs the reader app (com.weldabex.avar) at that version. */
    public static void installReader(Application app, int versionCode) {
        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.weldabex.avar";
        reader.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(reader);
    }

    /**
     * Resets one static field: long becomes 0L, boolean becomes false and anything else becomes
     * null. A listed field of another primitive type would reject the null, so each listed name
     * must be static and of type long, boolean or a reference type.
     */
    private static void clear(Class<?> c, String name) throws Exception {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
        } catch (NoSuchFieldException ignored) {
        }
    }
}
