/*
 * Loads the Weldabex_SyncNatSup native library when the class is first initialized, and logs an
 * error instead of throwing if the library cannot be loaded.
 */
package com.weldabex.avarSync;

import app.taskutil.AppLog;

public class NativeSupport {
  static {
    try {
      System.loadLibrary("Weldabex_SyncNatSup");
    } catch (UnsatisfiedLinkError e) {
      AppLog.error("Error in System.loadLibrary(Weldabex_SyncNatSup): " + e);
    }
  }
}
