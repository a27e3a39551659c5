/*
 * Application class that initializes the shared AppContext with this process's name before
 * onCreate. In onCreate it registers the avarTagSync preferences, loads the native library and
 * sets the log tag.
 */
package com.weldabex.avarSync;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

import app.taskutil.AppContext;
import app.taskutil.AppLog;

public class SyncApp extends Application {
  private static SyncApp instance = null;

  /**
   * Falls back to AppContext's application while instance is still null, for example during
   * attachBaseContext before onCreate has run.
   */
  public static Context getContext() {
    if (instance != null) {
      return instance;
    }
    return AppContext.getApplication();
  }

  // Get the name of the app process.
  public static String getProcessName(Context context) {
    int pid = android.os.Process.myPid();

    ActivityManager manager
            = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

    // Returns null when the process list is null or has no entry with this pid.
    if (processes!=null) {
      for (ActivityManager.RunningAppProcessInfo process : processes)
        if (process.pid == pid)
          return process.processName;
    }
    return null;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // attachBaseContext runs before onCreate, so AppContext is ready before anything in onCreate
    // uses it.
    AppContext.init(this, getProcessName(this));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    AppContext.initPreferences(this, getSharedPreferences("avarTagSync", Context.MODE_PRIVATE));

    // load the native library
    new NativeSupport();

    AppLog.setTag("avarTagSync");
  }
}
