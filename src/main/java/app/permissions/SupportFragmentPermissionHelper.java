/*
 * Shows the rationale dialog for helpers whose hosts use the support fragment library. Subclasses
 * supply the fragment manager, and showRationale uses it to look for an existing dialog and to
 * show a new one.
 */
package app.permissions;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

public abstract class SupportFragmentPermissionHelper extends PermissionHelper
{
	public SupportFragmentPermissionHelper(Object host)
	{
		super(host);
	}

	@Override
	public void showRationale(String title, String positiveButton, String negativeButton, int messageId, int requestCode, String... perms)
	{
		// Show the rationale dialog unless one is already shown.
		FragmentManager manager = getFragmentManager();
		// Looking up the tag that the show call below uses prevents a second dialog while one is
		// still attached.
		Fragment prev = manager.findFragmentByTag("RationaleDialogFragmentCompat");
		if (prev instanceof RationaleDialogFragmentCompat)
		{
			Log.d("BSPermissionsHelper", "Found existing fragment, not showing rationale.");
		}
		else
		{
			RationaleDialogFragmentCompat
				.newInstance(title, positiveButton, negativeButton, messageId, requestCode, perms)
				.show(manager, "RationaleDialogFragmentCompat");
		}
	}

	/**
	 * Subclasses return either the activity's support manager or the fragment's child manager.
	 */
	public abstract FragmentManager getFragmentManager();
}
