/*
 * Permission helper used below API 23. Permissions there are not requested at runtime, so any
 * attempt to request them or to show a rationale throws.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Permissions helper for API < 23, where no permissions are requested.
 */
class LegacyPermissionHelper extends PermissionHelper
{
	public LegacyPermissionHelper(Object host)
	{
		super(host);
	}

	@Override
	public void requestPermissions(int requestCode, String... perms)
	{
		// Reaching this means a caller requested permissions without checking the API level first.
		throw new IllegalStateException("Should never be requesting permissions on API < 23!");
	}

	@Override
	public Context getContext()
	{
		// The host may be an Activity or a support Fragment, matching the two create overloads.
		if (getHost() instanceof Activity) return (Context) getHost();
		if (getHost() instanceof Fragment) return ((Fragment) getHost()).getContext();

		// Any other host type fails here rather than returning null.
		throw new IllegalStateException("Unknown host: " + getHost());
	}

	@Override
	public boolean shouldShowRationale(String perm)
	{
		// Always false: below API 23 no rationale is ever shown.
		return false;
	}

	@Override
	public void showRationale(String title, String positiveButton, String negativeButton, int messageId, int requestCode, String... perms)
	{
		throw new IllegalStateException("Should never be requesting permissions on API < 23!");
	}
}
