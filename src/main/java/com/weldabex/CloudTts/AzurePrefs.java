/*
 * Holds the Azure speech credentials and voice list as static state shared across the package.
 * getApiKey and getTokenEndpoint read their values lazily from the private CloudTtsPrefs store,
 * opening it on demand, and move values left in the default preferences into it. Reading the token
 * endpoint also derives the voices and synthesis URLs from its region, so getVoicesUrl returns
 * null until getTokenEndpoint has loaded a usable endpoint. parseVoices fills the shared list from
 * the voices JSON, and clearPrefs removes the stored credentials and resets every cached field.
 */
package com.weldabex.CloudTts;

import android.content.Context;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.taskutil.AppContext;
import app.taskutil.AppLog;

/**
 * Azure prefs
 */
abstract class AzurePrefs {
    /**
     * Null until parseVoices runs or after clearPrefs; holds Voice2 entries, one per locale a
     * voice supports.
     */
    static ArrayList voices = null;
    private static String tokenEndpoint = "";
    private static String voicesUrl = null;
    private static String synthUrl;
    private static String apiKey = "";
    private static String cachedRegion;

    /**
     * An empty key is not cached, so each call reads the preferences again until one is found. A
     * key from the private store has all whitespace, line breaks included, removed. A key taken
     * from the default preferences is returned as stored, and when longer than 10 characters it is
     * moved into the private store and removed from the defaults.
     */
    protected static String getApiKey() {
        if (apiKey.length() == 0) {
            if (CloudTtsSettings.prefs == null)
                CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
            apiKey = CloudTtsSettings.prefs.getString("AZURE_TTS_API_KEY", "");
            if (apiKey.length() == 0) {
                apiKey = AppContext.getDefaultPrefs().getString("AZURE_TTS_API_KEY", "");
                if (apiKey.length() > 10){
                    CloudTtsSettings.prefs.edit().putString("AZURE_TTS_API_KEY", apiKey).apply();
                    AppContext.getDefaultPrefs().edit().remove("AZURE_TTS_API_KEY").apply();
                }
            }
            else
                apiKey = apiKey.trim().replaceAll("[\\n\\r\\s]+", "");
        }
        return apiKey;
    }

    static String getRegion() {
        String tkEndP = getTokenEndpoint();
        int slash = tkEndP.indexOf("://");
        if (slash <= 0)
            return "";
        String result = tkEndP.substring(slash + 3);
        int dot = result.indexOf('.');
        if (dot <= 0)
            return "";
        return result.substring(0, dot);
    }
    static String getVoicesUrl() {
        return voicesUrl;
    }

    /**
     * Loads only while the cached endpoint is empty. The getRegion call inside re-enters this
     * method, which then sees the field already set, skips loading and trims it, so the URLs are
     * built from the trimmed endpoint.
     */
    protected static String getTokenEndpoint() {
        if (tokenEndpoint.length() == 0) {
            if (CloudTtsSettings.prefs == null)
                CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
            tokenEndpoint = CloudTtsSettings.prefs.getString("AZURE_TOKEN_ENDPOINT", "");
            if (tokenEndpoint.length() == 0) {
                tokenEndpoint = AppContext.getDefaultPrefs().getString("AZURE_TOKEN_ENDPOINT", "");
                if (tokenEndpoint.length() > 0){
                    CloudTtsSettings.prefs.edit().putString("AZURE_TOKEN_ENDPOINT", tokenEndpoint).apply();
                }
            }
            if (tokenEndpoint.length() > 0) {
                // derive the service URLs from the region in the token endpoint
                String region = getRegion();
                // With an empty region the URLs keep their previous values, which are null at
                // start or after clearPrefs.
                if (tokenEndpoint.length() > 0 && region.length() > 0) {
                    voicesUrl = "https://" + region + ".tts.speech.microsoft.com/cognitiveservices/voices/list";
                    synthUrl = "https://" + region + ".tts.speech.microsoft.com/cognitiveservices/v1";
                }
            }
        }
        // Runs on every call, so the returned endpoint never holds whitespace.
        tokenEndpoint = tokenEndpoint.trim().replaceAll("[\\n\\r\\s]+", "");
        return tokenEndpoint;
    }

    protected static ArrayList getVoices() {
        return voices;
    }

    /**
     * Removes only the two Azure keys from the private store; a copy still in the default
     * preferences is picked up again by the next getter call.
     */
    static void clearPrefs() {
        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().remove("AZURE_TTS_API_KEY").remove("AZURE_TOKEN_ENDPOINT").apply();
        voices = null;
        cachedRegion = null;
        apiKey = "";
        tokenEndpoint = "";
        voicesUrl = null;
        synthUrl = null;
    }

    /**
     * Only the stored preferences change. The getters return the new values once their cached
     * fields are empty, as after clearPrefs, and the voices and synthesis URLs are not rebuilt
     * here.
     */
    static void saveCredentials(String apiKey, String tokenEndpoint) {
        if (CloudTtsSettings.prefs == null)
            CloudTtsSettings.prefs = AppContext.getApplication().getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE);
        CloudTtsSettings.prefs.edit().putString("AZURE_TTS_API_KEY", apiKey).putString("AZURE_TOKEN_ENDPOINT", tokenEndpoint).apply();
    }

    /**
     * Replaces the shared list only once the text parses as a JSON array; a parse failure at that
     * point leaves the old list. Objects lacking Locale or ShortName are skipped, a missing Gender
     * becomes Unspecified and a missing SampleRateHertz becomes 0. A voice with Locale en-US and
     * SecondaryLocaleList [de-DE, fr-FR] yields three entries, each with en-US as second argument
     * and en-US, de-DE or fr-FR as first.
     */
    static void parseVoices(String result) {
        try {
            JsonArray jsonArray = JsonParser.parseString(result).getAsJsonArray();
            voices = new ArrayList(jsonArray.size());
            for (JsonElement jElem : (Iterable<JsonElement>) jsonArray) {
                // An element that is not an object throws here, outside the per-voice try, so the
                // outer catch ends the loop and keeps the entries built so far.
                JsonObject jObj = jElem.getAsJsonObject();
                if (jObj.has("Locale") && jObj.has("ShortName")) {
                    try {
                        String locale = jObj.get("Locale").getAsString();
                        Voice2 aVoice = new Voice2(locale, locale, jObj.get("ShortName").getAsString(), (jObj.has("Gender") ? Gender.convert(jObj.get("Gender").getAsString()) : Gender.Unspecified),
                                (jObj.has("SampleRateHertz") ? jObj.get("SampleRateHertz").getAsInt() : 0));
                        voices.add(aVoice);
                        if (jObj.has("SecondaryLocaleList")) {
                            JsonArray jArray = jObj.get("SecondaryLocaleList").getAsJsonArray();
                            for (int i = 0; i < jArray.size(); ++i) {
                                String firstLocale = jArray.get(i).getAsString();
                                aVoice = new Voice2(firstLocale, locale, jObj.get("ShortName").getAsString(), (jObj.has("Gender") ? Gender.convert(jObj.get("Gender").getAsString()) : Gender.Unspecified),
                                        (jObj.has("SampleRateHertz") ? jObj.get("SampleRateHertz").getAsInt() : 0));
                                voices.add(aVoice);
                            }
                        }
                    } catch (Exception ex) {
                        // A bad field drops only the rest of this voice; entries it already added
                        // stay in the list.
                        AppLog.error("Exception parsing Azure voice: ", ex);
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            AppLog.error("Error parsing Azure list of voices: ", ex);
            ex.printStackTrace();
        }
    }
}
