/*
 * Robolectric tests for PermissionHelper. They check that create picks the helper subclass that
 * matches the host. They check that requestWithRationale requests the permission directly when no
 * rationale is due, but otherwise shows one RationaleDialogFragment and requests nothing. They
 * also check that a permission only counts as granted once the shadow grants it.
 */
package app.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pub.devrel.easypermissions.RationaleDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String PERM = Manifest.permission.GET_ACCOUNTS;

    @Test
    public void createPicksTheHelperForTheHost() {
        // An AppCompatActivity is also an Activity, yet it must get the AppCompat helper; a bare
        // Fragment that is not attached gets the fragment helper.
        assertTrue(PermissionHelper.create(Robolectric.buildActivity(Activity.class).get()) instanceof ActivityPermissionHelper);
        assertTrue(PermissionHelper.create(Robolectric.buildActivity(AppCompatActivity.class).get()) instanceof AppCompatPermissionHelper);
        assertTrue(PermissionHelper.create(new Fragment()) instanceof FragmentPermissionHelper);
    }

    @Test
    public void requestWithRationaleShowsOneDialogOrRequests() {
        // setup drives the activity to resumed so the rationale dialog's fragment transaction can
        // commit.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        PermissionHelper helper = PermissionHelper.create(activity);

        helper.requestWithRationale("Accounts", "OK", "Cancel", android.R.string.ok, 7, PERM);
        // No rationale is flagged yet, so the call requests the permission at once with code 7 and
        // adds no dialog.
        assertArrayEquals(new String[] {PERM}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.getFragmentManager().findFragmentByTag("RationaleDialogFragment"));

        // Once the package manager says a rationale is due, the same call shows the dialog under
        // the tag "RationaleDialogFragment" instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        helper.requestWithRationale("Accounts", "OK", "Cancel", android.R.string.ok, 8, PERM);
        // Runs the committed transaction now so findFragmentByTag can see the fragment.
        activity.getFragmentManager().executePendingTransactions();
        Object first = activity.getFragmentManager().findFragmentByTag("RationaleDialogFragment");
        assertTrue(first instanceof RationaleDialogFragment);
        helper.requestWithRationale("Accounts", "OK", "Cancel", android.R.string.ok, 8, PERM);
        activity.getFragmentManager().executePendingTransactions();
        // A repeat call while the dialog is up leaves the same fragment in place rather than
        // adding a second one.
        assertEquals(first, activity.getFragmentManager().findFragmentByTag("RationaleDialogFragment"));
        // The last request code is still 7, proving that neither rationale call requested the
        // permission.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionCountsAsGrantedOnlyOnceGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = PermissionHelper.create(activity);
        // Robolectric denies permissions until they are granted, so a one-item list first reports
        // none granted.
        assertFalse(helper.anyPermissionGranted(Arrays.asList(PERM)));
        shadowOf(activity).grantPermissions(PERM);
        assertTrue(helper.isPermissionGranted(PERM));
    }
}
