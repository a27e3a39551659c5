/*
 * Permission helper for AppCompatActivity hosts. Requests and rationale checks go through
 * ActivityCompat, and the inherited showRationale shows the dialog in the manager returned here.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

class AppCompatPermissionHelper extends SupportFragmentPermissionHelper
{
	public AppCompatPermissionHelper(AppCompatActivity host)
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
	public FragmentManager getFragmentManager()
	{
		// Supplies the activity's support fragment manager, which the base class uses both to look
		// for an existing dialog and to show a new one.
		return ((AppCompatActivity) getHost()).getSupportFragmentManager();
	}
}
