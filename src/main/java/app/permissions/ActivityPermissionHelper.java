/*
 * Android permission helper for hosts that are plain Activity instances. Each operation casts the
 * stored host back to Activity and hands it to ActivityCompat. Rationale dialogs go through the
 * framework fragment manager rather than the support one, so this helper cannot share the dialog
 * logic in SupportFragmentPermissionHelper.
 */
package app.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.RationaleDialogFragment;

class ActivityPermissionHelper extends PermissionHelper
{
	public ActivityPermissionHelper(Activity host)
	{
		super(host);
	}

	@Override
	public void requestPermissions(int requestCode, String... perms)
	{
		ActivityCompat.requestPermissions((Activity) getHost(), perms, requestCode);
	}

	@Override
	public Context getContext()
	{
		return (Context) getHost();
	}

	@Override
	public boolean shouldShowRationale(String perm)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale((Activity) getHost(), perm);
	}

	@Override
	public void showRationale(String title, String positiveButton, String negativeButton, int messageId, int requestCode, String... perms)
	{
		// Show the rationale dialog unless one is already shown.
		FragmentManager manager = ((Activity) getHost()).getFragmentManager();

		// The fixed tag lets the lookup find a dialog shown by an earlier call, so repeated
		// requests do not stack several rationale dialogs.
		Fragment prev = manager.findFragmentByTag("RationaleDialogFragment");
		if (prev instanceof RationaleDialogFragment)
		{
			Log.d("ActPermissionHelper", "Found existing fragment, not showing rationale.");
		}
		else
		{
			// The same tag is used here so that the next call's lookup can find this dialog.
			RationaleDialogFragment.newInstance(positiveButton, negativeButton, title, messageId, requestCode, perms).show(manager, "RationaleDialogFragment");
		}
	}
}
