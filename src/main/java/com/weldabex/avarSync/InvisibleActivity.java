/*
 * Runs a non-touchable, non-focusable activity that ChromeSyncService starts for account steps
 * that need an activity: resetting the Google account, checking Play services, picking an account,
 * or asking the user to recover Drive authorization. Each launch and each SINGLE_TOP redelivery
 * goes through handleIntent, which acts on the action string or the runOp extra. Permission and
 * activity results are forwarded to a GoogleLoginSupport, which is created lazily once the sync
 * manager exists. The static instance lets the service finish this activity when a sync result
 * arrives.
 */
package com.weldabex.avarSync;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.weldabex.avarSync.chrome.ChromeSyncService;
import com.weldabex.avarSync.chrome.GoogleDriveSupport;
import com.weldabex.avarSync.chrome.GoogleLoginSupport;

import app.taskutil.AppContext;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class InvisibleActivity extends Activity  implements EasyPermissions.PermissionCallbacks {
    /**
     * Set in onResume and cleared in onDestroy, so it is null before the first resume.
     * ChromeSyncService reads it to finish this activity.
     */
    public static InvisibleActivity instance = null;

    private GoogleLoginSupport loginSupport = null;

  private void handleIntent(Intent intent) {
    String action = intent.getAction();
    FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
    // RESET_GACC signs out and, if asked, drops the stored GDriveLastDownload time. It then
    // returns without touching loginSupport or runOp.
    if ("com.weldabex.avarSync.RESET_GACC".equals(action)) {
      fc.log("RESET_GACC");
      GoogleDriveSupport.signOut();
      boolean syncTime = intent.getBooleanExtra("resetSyncTime", false);
      if (syncTime) {
        SharedPreferences prefs = AppContext.getDefaultPrefs();
        prefs.edit().remove("GDriveLastDownload").apply();
      }
      if (AppContext.isActivityAlive(this)) {
        setResult(Activity.RESULT_OK);
        finish();
      }
      return;
    }

    int runOp = intent.getIntExtra("runOp", 0);
    fc.log("action: " + action + ", runOp: " + runOp);
    // loginSupport is built only once a sync manager exists. Until then, intents without the reset
    // action are dropped and the activity stays open.
    if (loginSupport == null && ChromeSyncService.getSyncManager() != null) {
      loginSupport = new GoogleLoginSupport(this, 750);
    }
    if (loginSupport == null) {
      fc.log("mLoginSupport is null");
      return;
    }

    fc.log("Enter switch(runOp)");
    // runOp 1 checks Play services, 2 picks an account and 3 recovers authorization. 0, the
    // default, and any other value do nothing.
    switch (runOp) {
      case 1:
        loginSupport.checkPlayServices();
        break;
      case 2:
        loginSupport.chooseAccount();
        break;
      case 3:
        // In case of an authentication/permission error, we are coming here to get user permission...
        final Exception ex = ChromeSyncService.getSyncManager().getError();
        // The error is read and then cleared before connecting, so a later getError no longer
        // reports it. Once connected, the client is told the sync was canceled. The recovery
        // intent is started with request code getRequestCode() + 1.
        ChromeSyncService.getSyncManager().clearError();
        if (ex instanceof UserRecoverableAuthIOException) {
            ChromeSyncService.getSyncManager().connectThen(new Runnable() {
                @Override
                public void run() {
                    if (ChromeSyncService.getInstance() != null)
                        ChromeSyncService.getInstance().sendSyncCanceled();
                }
            });
          Intent rIntent = ((UserRecoverableAuthIOException) ex).getIntent();
          startActivityForResult(rIntent, loginSupport.getRequestCode() + 1);
        }
        break;
    }
    fc.log("switch (runOp) finished.");
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
      new pub.devrel.easypermissions.AppSettingsDialog.Builder(this)
              .setRationale(R.string.hts_perm_ask_again)
              .setTitle(getString(R.string.setting))
              .setRequestCode(requestCode)
              .build().show();
    else {
      // finish() is called before onSyncResult, which also tries to finish the live instance and
      // then reports an error with the no_perm text.
      if (ChromeSyncService.getInstance()!=null) {
        finish();
        ChromeSyncService.getInstance().onSyncResult(true, getString(R.string.no_perm));
      }
      else {
        finish();
      }
    }
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    // Only the first granted permission is checked; GET_ACCOUNTS leads straight to the account
    // chooser.
    if (perms.size() > 0) {
      if (Manifest.permission.GET_ACCOUNTS.equals(perms.get(0))) {
        loginSupport.chooseAccount();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 3 finishes the activity, but the result is still offered to loginSupport and
      // then to the superclass.
      if (requestCode == 3)
          finish();

      if (loginSupport != null && loginSupport.onActivityResult(requestCode, resultCode, data))
          return;

      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These flags let touches and focus pass to whatever is behind this window, so the activity
    // does not block the user.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    setContentView(R.layout.activity_invisible);
    // Routing the launch intent through onNewIntent gives the first launch and later redeliveries
    // the same handling.
    onNewIntent(getIntent());
  }

  @Override
  protected void onDestroy() {
      instance = null;
      super.onDestroy();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onPause() {

    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (loginSupport != null)
      loginSupport.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }


  @Override
  protected void onResume() {
    super.onResume();
    instance = this;
  }
}
