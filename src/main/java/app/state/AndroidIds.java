package app.state;

import android.provider.Settings;

import app.taskutil.AppContext;

/**
 * A factory class exposing a single method to retrieve the user's
 * device identifier.
 */
public abstract class AndroidIds
{

	private static final String ANDROID_ID_BASE = ".sExt";

	/**
	 * Path built from the device's Android ID.
	 */
	public static final String ANDROID_ID_PATH = ANDROID_ID_BASE + "/" + getAndroidId();

	private static String cachedId = null;

	/**
	 * Returns the device's Android ID. The value is cached so that subsequent calls
	 * to this method do not look it up again.
	 *
	 * @return The current user's Android ID.
	 */
	public static String getAndroidId()
	{
		// A null result from settings is not cached, so every call queries again.
		if (cachedId == null)
		{
			cachedId = Settings.Secure.getString(
				AppContext.getAppContext2().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		}
		return cachedId;
	}
}
