/*
 * Tests InvisibleActivity, which runs the operation chosen by the "runOp" extra and then finishes.
 * Operation 1 checks Play services, 2 chooses the Google account and 3 recovers an authorization
 * error; the RESET_GACC action forgets the account instead. The request codes seen are 753 for the
 * accounts permission, 750 for the account picker and 751 for the recovery screen. Each test first
 * calls DriveTestSupport.device so static Drive state starts empty, then checks what reached
 * ChromeSyncService's sync manager, the default prefs or the started activities.
 */
package com.weldabex.avarSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.weldabex.avarSync.chrome.ChromeSyncService;
import com.weldabex.avarSync.chrome.GoogleDriveSupport;

import app.taskutil.AppContext;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class InvisibleActivityTest {
    private static InvisibleActivity run(int op) {
        // Builds and fully sets up the activity with the given "runOp", so the operation runs
        // during setup.
        return Robolectric.buildActivity(InvisibleActivity.class, new Intent().putExtra("runOp", op)).setup().get();
    }

    @Test
    public void chooseAccountAsksForPermissionFirst() throws Exception {
        DriveTestSupport.device(true, true);
        // GET_ACCOUNTS has not been granted, so choosing an account starts by requesting that
        // permission with code 753.
        InvisibleActivity a = run(2);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        assertEquals(753, request.requestCode);
    }

    @Test
    public void chooseAccountWithSavedNameSelectsAndCloses() throws Exception {
        Application app = DriveTestSupport.device(true, true);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // With the permission granted and an account name saved, no picker is shown; the activity
        // sets the credential and closes with no error recorded.
        GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        InvisibleActivity a = run(2);
        assertTrue(a.isFinishing());
        assertEquals(DriveTestSupport.ACCOUNT, ChromeSyncService.getSyncManager().getCredential().getSelectedAccountName());
        assertNull(ChromeSyncService.getSyncManager().getError());
    }

    @Test
    public void pickerResultSavesAccountAndTellsTheReader() throws Exception {
        Application app = DriveTestSupport.device(true, true);
        // The reader package is installed so that the account can be passed on to it after a
        // choice.
        DriveTestSupport.installReader(app, 1625000000);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        InvisibleActivity a = run(2);
        // With no saved name, the account picker is started for result with code 750.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(750, picker.requestCode);

        // The picker result is delivered directly; the name is stored as "gDriveAccName" and set
        // on the credential.
        a.onActivityResult(750, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, DriveTestSupport.ACCOUNT));
        assertEquals(DriveTestSupport.ACCOUNT, AppContext.getDefaultPrefs().getString("gDriveAccName", null));
        assertEquals(DriveTestSupport.ACCOUNT, ChromeSyncService.getSyncManager().getCredential().getSelectedAccountName());
        assertTrue(a.isFinishing());
        // A service is bound after the choice, which is how the reader is told.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void deniedPermissionShowsSettingsOrCloses() throws Exception {
        Application app = DriveTestSupport.device(true, true);
        InvisibleActivity a = run(2);
        // A first denial, with no rationale pending, opens the settings dialog holder instead of
        // finishing.
        a.onPermissionsDenied(753, Collections.singletonList(Manifest.permission.GET_ACCOUNTS));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", settings.getComponent().getClassName());
        assertFalse(a.isFinishing());
        // Building the holder shows the dialog, whose title and message are checked.
        Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.setting), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(a.getString(R.string.hts_perm_ask_again), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Once the system would show a rationale, a further denial just closes the activity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        a.onPermissionsDenied(753, Collections.singletonList(Manifest.permission.GET_ACCOUNTS));
        assertTrue(a.isFinishing());
    }

    @Test
    public void playServicesCheckShowsTheErrorDialog() throws Exception {
        // Play services are not installed, so operation 1 shows the error dialog.
        Application app = DriveTestSupport.device(false, true);
        DriveTestSupport.installReader(app, 1625000000);
        run(1);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A service is bound even while the error dialog is shown.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void authorizationRecoveryStartsTheErrorsIntent() throws Exception {
        DriveTestSupport.device(true, true);
        Intent consent = new Intent("com.example.CONSENT");
        // A recoverable auth error wrapping a consent intent is left on the sync manager for
        // operation 3 to find.
        ChromeSyncService.getSyncManager().setError(
                new UserRecoverableAuthIOException(new UserRecoverableAuthException("NeedPermission", consent)));
        InvisibleActivity a = run(3);
        // The wrapped intent is started for result with code 751.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.example.CONSENT", started.intent.getAction());
        assertEquals(751, started.requestCode);
    }

    @Test
    public void resetAccountForgetsItAndTheSyncTime() throws Exception {
        DriveTestSupport.device(true, true);
        GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        AppContext.getDefaultPrefs().edit().putLong("GDriveLastDownload", 5).apply();
        // The reset action with "resetSyncTime" clears the saved account, the last download time
        // and the credential's account, then returns RESULT_OK.
        InvisibleActivity a = Robolectric.buildActivity(InvisibleActivity.class,
                new Intent("com.weldabex.avarSync.RESET_GACC").putExtra("resetSyncTime", true)).setup().get();
        assertNull(GoogleDriveSupport.getAccountName());
        assertFalse(AppContext.getDefaultPrefs().contains("GDriveLastDownload"));
        assertNull(ChromeSyncService.getSyncManager().getCredential().getSelectedAccountName());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
