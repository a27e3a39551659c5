/*
 * Keeps Amazon Polly configuration as static state: the access key and region are cached in fields
 * and loaded lazily from the private CloudTtsPrefs store, which is opened on demand. The secret
 * key is never cached; PollyCredentials reads it from the store each time the SDK asks. The voices
 * list is filled by PollyTtsEngine.loadVoices and searched by findVoice.
 */
package com.weldabex.CloudTts;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;

import java.util.ArrayList;

import app.taskutil.AppContext;

/**
 * Config for the Amazon Polly TTS service: credentials, region and the list of voices.
 */
abstract class PollyConfig {
    static ArrayList voices = null;

    /**
     * An empty key is not cached, so the store is read again next call; unlike the Azure key it is
     * not trimmed.
     */
    protected static String getApiKey() {
        if (apiKey.length() == 0) {
            if (CloudTtsSettings.prefs == null)
                CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
            apiKey = CloudTtsSettings.prefs.getString("POLLY_TTS_API_KEY", "");
        }
        return apiKey;
    }
    protected static String getRegion() {
        if (region.length() == 0) {
            if (CloudTtsSettings.prefs == null)
                CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
            region = CloudTtsSettings.prefs.getString("POLLY_REGION", "us-east-1");  // default Polly region
        }
        return region;
    }
    /**
     * Exact, case-sensitive match on locale and name; returns the first hit, or null when no list
     * is loaded or nothing matches.
     */
    static Voice2 findVoice(String lang, String name) {
        if (voices == null)
            return null;
        for (Voice2 voice : (ArrayList<Voice2>) voices) {
            if (voice.getLocale().equals(lang) && voice.getName().equals(name))
                return voice;
        }
        return null;
    }
    /**
     * Region stays stored and cached; only the two keys and the voices list are reset.
     */
    static void clearCredentials() {
        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().remove("POLLY_TTS_API_KEY").remove("POLLY_SECRET_KEY").apply();
        voices = null;
        apiKey = "";
    }
    /**
     * The region field changes at once; the cached key changes only once it is empty, as after
     * clearCredentials.
     */
    static void saveCredentials(String apiKey, String region, String secretKey) {
        PollyConfig.region = region;

        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().putString("POLLY_TTS_API_KEY", apiKey).putString("POLLY_REGION", region).putString("POLLY_SECRET_KEY", secretKey).apply();
    }

    protected static void saveRegion(String region) {
        PollyConfig.region = region;
        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().putString("POLLY_REGION", region).apply();
    }

    /**
     * Gives the SDK the cached access key and a secret read fresh from the store on every call.
     */
    static class PollyCredentials implements AWSCredentials {

        @Override
        public String getAWSAccessKeyId() {
            return getApiKey();
        }

        @Override
        public String getAWSSecretKey() {
            if (CloudTtsSettings.prefs == null)
                CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
            return CloudTtsSettings.prefs.getString("POLLY_SECRET_KEY", "");
        }
    }

    /**
     * Empty means not yet loaded; the getters fill them from the store.
     */
    private static String apiKey = "";
    private static String region = "";
}
