/*
 * Permission helper for support Fragment hosts. It calls the fragment's own request and rationale
 * methods, so the result is delivered to that fragment.
 */
package app.permissions;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

class FragmentPermissionHelper extends SupportFragmentPermissionHelper
{
	public FragmentPermissionHelper(Fragment host)
	{
		super(host);
	}

	@Override
	public void requestPermissions(int requestCode, String... perms)
	{
		((Fragment) getHost()).requestPermissions(perms, requestCode);
	}

	@Override
	public Context getContext()
	{
		// The context is the hosting activity, so it is null while the fragment is not attached.
		return ((Fragment) getHost()).getActivity();
	}

	@Override
	public boolean shouldShowRationale(String perm)
	{
		return ((Fragment) getHost()).shouldShowRequestPermissionRationale(perm);
	}

	@Override
	public FragmentManager getFragmentManager()
	{
		// The child manager keeps the rationale dialog within this fragment.
		return ((Fragment) getHost()).getChildFragmentManager();
	}
}
