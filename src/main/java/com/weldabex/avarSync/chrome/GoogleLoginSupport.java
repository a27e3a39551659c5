/*
 * Handles Google account selection and Play Services checks for Drive sync on behalf of a host
 * Activity or attached Fragment. The constructor takes the credential from the sync manager.
 * chooseAccount reuses a stored account name, opens the account picker, or first asks for
 * GET_ACCOUNTS. Results return through onActivityResult, which routes them by their offset from
 * the request code base. The host must forward onActivityResult and onRequestPermissionsResult
 * here for either path to finish.
 */
package com.weldabex.avarSync.chrome;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.taskutil.AppContext;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import daldaria.AvarConnector;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.weldabex.avarSync.InvisibleActivity;
import com.weldabex.avarSync.R;
import com.weldabex.avarSync.StateSyncService;
import com.weldabex.avarSync.SyncApp;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GoogleLoginSupport implements EasyPermissions.PermissionCallbacks {
    /**
     * Base for every request code this object uses; onActivityResult claims only offsets 0, 1, 2
     * and 4, so with base 100 it handles 100, 101, 102 and 104, while 103 is the permission
     * request.
     */
    private final int requestCodeBase;
    /**
     * Always non-null once construction succeeds; for a Fragment it is the fragment's activity.
     */
    private Activity activity = null;
    /**
     * Non-null only when built from a Fragment; picker launches and permission requests then go
     * through the fragment so results come back to it.
     */
    private Fragment fragment = null;
    private GoogleDriveSupport driveSupport = null;
    private GoogleAccountCredential credential;

    /**
     * Precondition: a Fragment must already be added to an activity, otherwise the stack trace is
     * printed and an IllegalArgumentException is thrown, as it is for any other argument type.
     */
    public GoogleLoginSupport(Object activityOrFrag, int codeBase) {
        requestCodeBase = codeBase;
        if (activityOrFrag instanceof Activity) {
            activity = (Activity) activityOrFrag;
        } else if (activityOrFrag instanceof Fragment) {
            fragment = (Fragment) activityOrFrag;
            activity = fragment.getActivity();
            if (activity == null || !fragment.isAdded()) {
                IllegalArgumentException e =
                        new IllegalArgumentException("In GoogleLoginSupport constructor, " +
                                "fragment is not added to activity.");
                e.printStackTrace();
                throw e;
            }
        } else {
            IllegalArgumentException e = new IllegalArgumentException("In GoogleLoginSupport constructor," +
                    " activityOrFrag must be either Activity or android.support.v4.app.Fragment.");
            e.printStackTrace();
            throw e;
        }
        // Later calls to connectIfReady go to this same sync manager whose credential is kept
        // here.
        driveSupport = ChromeSyncService.getSyncManager();
        credential = driveSupport.getCredential();
    }

    // Shows the Google Play Services error dialog on the UI thread.
    private void showGooglePlayErrorDialog(final int errCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialog request code 0 does not fall in this object's offset routing.
                Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity, errCode, 0);
                // Only for an outdated Play services install, dismissing the dialog also opens its
                // store listing; a failed launch is printed and ignored.
                if (errCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dlgInterface) {
                            try {
                                activity.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                dlg.show();
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the first granted permission is checked.
        if (perms.size() > 0 && perms.get(0).equals(Manifest.permission.GET_ACCOUNTS)) {
            AvarConnector.requestAction(0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }


    // Runs again once the GET_ACCOUNTS permission (request code offset 3) is granted.
    @AfterPermissionGranted(3)
    public void chooseAccount() {
        FirebaseCrashlytics crl = FirebaseCrashlytics.getInstance();
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.GET_ACCOUNTS)) {
            crl.log("chooseAccount() and hasPermissions()");
            // A stored account name skips the picker entirely.
            String accountName = GoogleDriveSupport.getAccountName();
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                crl.log("Got accountName, calling mDriveSupport.getResultsFromApi()");
                // The host is closed before connecting, but only if it is still alive.
                if (AppContext.isActivityAlive(activity)) {
                    activity.finish();
                }
                driveSupport.connectIfReady();
            } else {
                crl.log("Choose new account activity");
                if (fragment != null) {
                    // The picker result returns with offset 0 to the fragment, which must forward
                    // it to onActivityResult.
                    fragment.startActivityForResult(credential.newChooseAccountIntent(), requestCodeBase + 0);
                } else {
                    // Without an account picker, fall back to the first Google account on the device.
                    try {
                        activity.startActivityForResult(credential.newChooseAccountIntent(), requestCodeBase + 0);
                    } catch (ActivityNotFoundException e) {
                        crl.recordException(e);
                        crl.log("ActivityNotFoundException: " + e + ", calling getAllAccounts()");
                        // The first account of type "com.google" is stored, selected and
                        // connected; if there is none, or the list is null, nothing further
                        // happens.
                        Account[] accounts = credential.getAllAccounts();
                        if (accounts != null)
                            for (Account a : accounts) {
                                if ("com.google".equals(a.type)) {
                                    String name = a.name;
                                    GoogleDriveSupport.setAccountName(name);
                                    credential.setSelectedAccountName(name);
                                    driveSupport.connectIfReady();
                                    break;
                                }
                            }
                    }
                }
            }
        } else {
            crl.log("chooseAccount(), asking to GET_ACCOUNTS permission");
            // Prompt text is the app label, a blank line, then the account-access explanation.
            String msg = activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + "\n\n" +
                    activity.getString(R.string.needs_acc_access);
            if (fragment != null)
                EasyPermissions.requestPermissions(fragment, msg,
                        requestCodeBase + 3, Manifest.permission.GET_ACCOUNTS);
            else
                EasyPermissions.requestPermissions(activity, msg,
                        requestCodeBase + 3, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Any status other than SUCCESS calls requestAction(0); the error dialog appears only when the
     * status is user-resolvable, so other failures show nothing.
     */
    public void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(SyncApp.getContext());
        if (status != ConnectionResult.SUCCESS) {
            AvarConnector.requestAction(0);
        }
        if (googleApiAvailability.isUserResolvableError(status)) {
            showGooglePlayErrorDialog(status);
        }
    }

    public int getRequestCode() {
        return requestCodeBase;
    }

    public boolean onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Offset of the result from the base picks the case; unknown offsets fall to default.
        switch (requestCode - requestCodeBase) {
            case 1:
                // The shared InvisibleActivity is closed whether the result succeeded or not.
                if (AppContext.isActivityAlive(InvisibleActivity.instance))
                    InvisibleActivity.instance.finish();

                if (resultCode == Activity.RESULT_OK) {
                    driveSupport.connectIfReady();
                } else {
                    // On failure both sync services are told of the cancel, each only if it
                    // exists.
                    if (ChromeSyncService.getInstance()!=null)
                        ChromeSyncService.getInstance().cancelSync();
                    if (StateSyncService.Companion.getService() != null)
                        StateSyncService.Companion.getService().sendSyncCanceled();
                }
                break;
            case 2:
                // Previous request probably failed because of missing Play Services
                if (resultCode == Activity.RESULT_OK) {
                    driveSupport.connectIfReady();
                } else {
                    // Records the error first, then runs any pending action so whatever waits on
                    // the connection sees it.
                    driveSupport.setError(new Exception(activity.getString(R.string.needs_play_svc)));
                    if (driveSupport.pendingAction != null)
                        driveSupport.pendingAction.run();
                }
                break;
            case 0:
            case 4:
                // Offsets 0 (first pick) and 4 (switch) share the account handling; a missing
                // extras bundle counts as cancellation.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        GoogleDriveSupport.setAccountName(accountName);
                        credential.setSelectedAccountName(accountName);
                        GoogleDriveSupport.getInstance().clearError();

                        // Offset 0 starts sync, or connects directly when the sync service is
                        // absent; offset 4 only shows a toast naming the new account.
                        if (requestCode - requestCodeBase == 0) {
                            if (ChromeSyncService.getInstance() != null)
                                ChromeSyncService.getInstance().sendSyncStarted();
                            else
                                driveSupport.connectIfReady();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.acc_switched)
                                    + " " + accountName, Toast.LENGTH_LONG).show();
                        }
                        AvarConnector.sendAccountName();
                    }
                    // On success only an InvisibleActivity host is closed; a normal host stays
                    // open.
                    if (AppContext.isActivityAlive(activity) && activity instanceof InvisibleActivity)
                        activity.finish();
                } else {
                    // On cancel any live host is closed and both services are told the sync was
                    // canceled.
                    if (AppContext.isActivityAlive(activity))
                        activity.finish();
                    if (ChromeSyncService.getInstance() != null)
                        ChromeSyncService.getInstance().cancelSync();
                    if (StateSyncService.Companion.getService() != null)
                        StateSyncService.Companion.getService().sendSyncCanceled();
                }
                break;
            default:
                // False tells the caller the code belongs to someone else.
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands results to EasyPermissions with the fragment preferred, so it can call the
        // callbacks above and rerun the method annotated with AfterPermissionGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, fragment != null ? fragment : activity);
    }
}
