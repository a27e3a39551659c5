/*
 * Shows an info screen with the app version appended to a text view and a hideIcon checkbox.
 * Pressing OK enables or disables this activity's own component to match the checkbox, then
 * closes. When launched with the RestartApp extra, it instead closes at once and ends the whole
 * process shortly after.
 */
package com.weldabex.avarSync;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import app.taskutil.AppLog;

public class InfoActivity extends Activity {

  /**
   * Both branches pass DONT_KILL_APP, so the process keeps running while the component state
   * changes. The checkbox overrides whatever state the component had before.
   */
  public void onClickOK(final View v) {
    CheckBox checkBox = findViewById(R.id.hideIcon);
    boolean hideIcon = checkBox.isChecked();
    PackageManager p = getPackageManager();
    ComponentName componentName = new ComponentName("com.weldabex.avarSync", "com.weldabex.avarSync.InfoActivity");
    if (hideIcon) {
      p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    else {
      p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    finish();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // finish() runs first and System.exit follows 500 ms later on this thread's looper, so the
    // activity can close before the process ends. The return skips all layout setup.
    if (intent.getBooleanExtra("RestartApp", false)) {
      AppLog.debug("Exiting sync plugin...");
      Handler h = new Handler();
      h.postDelayed(new Runnable() {
        public void run() {
          System.exit(0);
        }
      }, 500);

      finish();
      return;
    }

    setContentView(R.layout.activity_info);
    TextView vText = findViewById(R.id.vtext);

    // If the package lookup fails, versionName stays empty and the label only gains a trailing
    // space.
    String versionName = "";
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    vText.setText(vText.getText().toString() + " " + versionName);

    // The wasDisabled extra pre-ticks the box, so pressing OK keeps the component disabled.
    if (getIntent().getBooleanExtra("wasDisabled", false)) {
      CheckBox checkBox = findViewById(R.id.hideIcon);
      checkBox.setChecked(true);
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
  }


  public void onPause() {
    super.onPause();
  }
}
