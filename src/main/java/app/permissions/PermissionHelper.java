package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

/** Abstraction for requesting permissions from different hosts. */
public abstract class PermissionHelper
{
	/**
	 * An Activity or an androidx Fragment; each subclass casts it to the type it expects.
	 */
	private Object host;

	public PermissionHelper(Object host)
	{
		this.host = host;
	}

	/**
	 * Create an instance of the helper for the given {@code activity}.  Will return the
	 * appropriate type based on the API level.
	 */
	public static PermissionHelper create(Activity activity)
	{
		// The API level is checked first, so an AppCompat activity below M still gets the legacy
		// helper.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return new LegacyPermissionHelper(activity);
		}
		else if (activity instanceof AppCompatActivity)
		{
			return new AppCompatPermissionHelper((AppCompatActivity) activity);
		}
		else
		{
			return new ActivityPermissionHelper(activity);
		}
	}

	/**
	 * Create an instance of the helper for the given {@code fragment}.  Will return the appropriate
	 * type based on the API level.
	 */
	public static PermissionHelper create(Fragment fragment)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return new LegacyPermissionHelper(fragment);
		}
		else
		{
			// Above M every fragment host uses its child fragment manager for rationale dialogs.
			return new FragmentPermissionHelper(fragment);
		}
	}

	/**
	 * Request permissions.  This will trigger the system permission prompt.
	 */
	public abstract void requestPermissions(int requestCode, String... perms);

	public abstract Context getContext();

	/**
	 * Check to see if we need to show a rationale for {@code perm}.
	 *
	 * @param perm the permission to check
	 * @return true if a rationale should be shown, false otherwise
	 */
	public abstract boolean shouldShowRationale(String perm);

	/**
	 * Displays a dialog containing the rationale.
	 *
	 * @param title          the title text of the dialog
	 * @param positiveButton the text to display on the positive button of the dialog
	 * @param negativeButton the text to display on the negative button of the dialog
	 * @param messageId      the resource id of the string to display in the message body of the
	 *                       dialog
	 * @param requestCode    the request code of the permission request
	 * @param perms          the permissions to be requested
	 */
	public abstract void showRationale(String title, String positiveButton, String negativeButton, int messageId, int requestCode, String... perms);

	/** @return a boolean indicating if any of {@code perms} require a rationale dialog. */
	private boolean anyShouldShowRationale(String... perms)
	{
		// Returns at the first permission that needs a rationale, and an empty list gives false.
		for (String perm : perms)
		{
			if (shouldShowRationale(perm))
			{
				return true;
			}
		}
		return false;
	}

    /** Returns the host of the helper,can be an Activity or Fragment. */
    public Object getHost()
    {
        return host;
    }

    public boolean isPermissionGranted(String perm)
    {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Request permissions immediately, <b>or</b> with a dialog based on whether or not a rationale
	 * should be shown.
	 */
	public void requestWithRationale(String title, String positiveButton, String negativeButton, int messageId, int requestCode, String... perms)
	{
		// A single permission that needs a rationale routes the whole set through the dialog under
		// the same request code.
		if (anyShouldShowRationale(perms))
		{
			showRationale(title, positiveButton, negativeButton, messageId, requestCode, perms);
		}
		else
		{
			requestPermissions(requestCode, perms);
		}
	}

    /**
     * The list is raw, so a non-String element throws ClassCastException, and an empty list gives
     * false.
     */
    public boolean anyPermissionGranted(List perms)
    {
        for (String perm : (List<String>)perms)
        {
            if (isPermissionGranted(perm)) return true;
        }
        return false;
    }
}
