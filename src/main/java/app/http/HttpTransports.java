package app.http;

import com.google.api.client.http.HttpTransport;

import i2.LegacyHttpTransport;

import j2.CurrentHttpTransport;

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
		return (androidsdk.SdkLevels.isAtLeast(9))?new CurrentHttpTransport():new LegacyHttpTransport();
	}
}
