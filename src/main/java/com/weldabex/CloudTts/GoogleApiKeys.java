/*
 * Keeps the speech API key in a static cache backed by the CloudTtsPrefs preferences, which are
 * opened on first use and shared through CloudTtsSettings.prefs.
 */
package com.weldabex.CloudTts;

import android.content.Context;

import app.taskutil.AppContext;

abstract class GoogleApiKeys {
    /**
     * An empty cache means not loaded yet, so getApiKey reads the preferences again on every call
     * while no key is stored.
     */
    private static String apiKey = "";

    static String getApiKey() {
        if (apiKey.length() == 0) {
            if (CloudTtsSettings.prefs == null)
                CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
            apiKey = CloudTtsSettings.prefs.getString("GOOGLE_TTS_API_KEY", "");
            // A key found only in the default preferences is copied into CloudTtsPrefs and removed
            // from the defaults, so the move happens at most once.
            if (apiKey.length() == 0) {
                // It may be saved in default prefs
                apiKey = AppContext.getDefaultPrefs().getString("GOOGLE_TTS_API_KEY", "");
                if (apiKey.length() > 0) {
                    // move it into CloudTtsPrefs prefs
                    CloudTtsSettings.prefs.edit().putString("GOOGLE_TTS_API_KEY", apiKey).apply();
                    // and remove it from default prefs
                    AppContext.getDefaultPrefs().edit().remove("GOOGLE_TTS_API_KEY").apply();
                }
            }
        }
        return apiKey;
    }

    static void clearApiKey() {
        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().remove("GOOGLE_TTS_API_KEY").apply();
        // Resetting the cache makes the next getApiKey read the preferences again, and it then
        // returns empty.
        apiKey = "";
    }

    /**
     * The stored value and the cached field both take the new key.
     */
    static void saveApiKey(String key) {
        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().putString("GOOGLE_TTS_API_KEY", key).apply();
        apiKey = key;
    }
}
