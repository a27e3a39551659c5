/*
 * Loads this process's native libraries once and exposes native helpers for file descriptors and
 * for caching the app's directories. Which app library loads depends on the process name.
 */
package com.weldabex.utillib;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.taskutil.AppContext;
import app.taskutil.AppLog;

// Wraps JNI library calls.
public abstract class CldWrapper {
    /**
     * Set only after every load succeeds, so a failed attempt is tried again on the next call.
     */
    private static boolean loaded = false;
    public static native String fdToFileNameNative(int fd);
    public static native int closeFdNative(int fd);
    public static native void cacheAppDirs(String filesDir, String pkgDir, String cacheDir);

    final private static ReentrantLock lock = new ReentrantLock();
    private static int limit = 4;
    private static HashMap cache = new HashMap();

    public static boolean loadNativeLibs(Context context) {
        if (!loaded) {
            try {
                System.loadLibrary("c++_shared");
                System.loadLibrary("EbookConv");
                String processName = AppContext.getProcessName();
                File fExt = context.getExternalFilesDir(null);
                File fInt = context.getFilesDir();
                File fCache = context.getCacheDir();
                // The ":pdfReader" process loads only the PDF library and skips directory caching;
                // others load the app library and pass their directories, the external one being
                // null when external storage is unavailable.
                if (processName.endsWith(":pdfReader")) {
                    System.loadLibrary("Weldabex_pdf");
                } else {
                    System.loadLibrary("Weldabex_avar");
                    CldWrapper.cacheAppDirs(fExt == null ? null : fExt.getAbsolutePath(), fInt.getAbsolutePath(), fCache.getAbsolutePath());
                }
                loaded = true;
            } catch (Throwable e) {
                AppLog.error("Error in initNativeLib() : ", e);
                return false;
            }
        }

        return true;
    }
}
