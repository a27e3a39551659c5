package com.weldabex.CloudTts;

import android.content.SharedPreferences;

import app.taskutil.AppContext;

import java.util.List;

/**
 * prefs is opened lazily by GoogleApiKeys on first use.
 */
public abstract class CloudTtsSettings {
    static SharedPreferences prefs;

    // API call should get its response before timing out. The value is in msec.
    public static int getTimeoutMs()  {
        int timeout = AppContext.getDefaultPrefs().getInt("NetTtsTimeoutMs", 10000);
        // 15000 ms is the minimum: a stored 10000, or the default, becomes 15000.
        if (timeout < 15000)
            timeout = 15000;
        return timeout;
    }

    public static boolean isSlowRecEnabled() {
        return AppContext.getDefaultPrefs().getBoolean("NetTts_SlowRec", true);
    }

    /**
     * Failures pass null voices and a message. GoogleTtsClient passes a list and a null message on
     * success.
     */
    public interface VoiceListCallback {
        public void onResult(List voices, String errMsg);
    }
}
