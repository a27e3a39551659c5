package app.http;

import android.os.Build;

import com.google.api.client.http.HttpTransport;

import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import androidsdk.AndroidSdk;

/**
 * Utility class for handling various HTTP transports.
 */
public abstract class HttpTransports
{

	/**
	 * A factory method to create an HttpTransport suited to the device's API level.
	 */
	public static HttpTransport create()
	{
		// Uses the current transport at SDK level 9 or higher, and the legacy one below it.
		return (AndroidSdk.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD))?new NetHttpTransport():new ApacheHttpTransport();
	}
}
