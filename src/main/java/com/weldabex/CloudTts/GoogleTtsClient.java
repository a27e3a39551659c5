/*
 * Holds one shared client with a BaseTtsEngine and fetches the list of available speech voices
 * over HTTP. getInstance creates the client on first use and configures a default voice with
 * LINEAR16 audio settings. listVoices borrows that engine's HTTP client on a new thread, parses
 * the JSON reply into Voice2 objects, and reports the list or an error text through the callback
 * from that same thread.
 */
package com.weldabex.CloudTts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import okhttp3.Request;
import okhttp3.Response;
import app.taskutil.AppLog;

public class GoogleTtsClient extends CloudTtsSettings {
    /**
     * Set by the constructor as well as by getInstance, so the most recently constructed client
     * becomes the shared one.
     */
    private static GoogleTtsClient instance = null;
    private BaseTtsEngine service;

    GoogleTtsClient() {
        instance = this;
        service = new BaseTtsEngine();
    }

    static BaseTtsEngine getService(GoogleTtsClient self) {
        return self.service;
    }

    static GoogleTtsClient getInstance() {
        if (instance == null) {
            instance = new GoogleTtsClient();
            instance.configure(null);
        }
        // Recreates a missing engine, but configure does not run again in that case, so no voice
        // or audio settings are applied to it here.
        if (instance.service == null)
            instance.service = new BaseTtsEngine();
        return instance;
    }

    private void configure(Voice2 v) {
        if (service == null)
            return;
        // Without a voice, the default is locale en-US with a fixed en-US voice name, built
        // through the two-argument constructor.
        if (v == null)
            v = new Voice2("en-US", "en-US-Wavenet-C");
        service.setVoice(v);
        final AudioConfigBuilder cfg = new AudioConfigBuilder()
                .setEncoding(AudioEncoding.LINEAR16)
                .setSpeakingRate(1)
                .setPitch(0);

        service.setSettings(cfg);
    }

    // Lists the voices available for the given key (or the saved key, if null) and passes them to the callback.
    static void listVoices(final String _key, final CloudTtsSettings.VoiceListCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A null key falls back to the saved key, which lets callers test a typed key
                    // before it is stored.
                    Request request = new Request.Builder()
                            .url("https://texttospeech.googleapis.com/v1/voices")
                            .addHeader("X-Goog-Api-Key", _key != null ? _key : GoogleApiKeys.getApiKey())
                            .build();

                    Response response = GoogleTtsClient.getService(GoogleTtsClient.getInstance())
                            .getHttpClient().newCall(request).execute();

                    // Non-2xx replies become an IOException whose message is the status code and
                    // text, so the callback receives, for example, Error: 403 Forbidden.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException(response.code() + " " + response.message());
                    }

                    String vs = response.body().string();
                    JsonValue json = Json.parse(vs);
                    response.body().close();
                    if (json != null && json.asObject() != null && json.asObject().get("voices").asArray() != null) {
                        JsonArray jarr = json.asObject().get("voices").asArray();
                        // Parse the JSON to get our list of voices
                        List voices = new ArrayList();

                        for (int i = 0; i < jarr.size(); ++i) {
                            JsonArray langCodes = jarr.get(i).asObject().get("languageCodes").asArray();
                            if (langCodes.get(0) == null)
                                continue;

                            // toString on a JSON string value keeps its quotes, so they are
                            // stripped: "en-US" becomes en-US. Only the first language code is
                            // used, as both locale and id.
                            String lCode = langCodes.get(0).toString().replace("\"", "");
                            String nm = jarr.get(i).asObject().get("name").toString().replace("\"", "");
                            String gen = jarr.get(i).asObject().get("ssmlGender").toString().replace("\"", "");
                            Gender g = Gender.convert(gen);
                            int sr = jarr.get(i).asObject().get("naturalSampleRateHertz").asInt();
                            voices.add(new Voice2(lCode, lCode, nm, g, sr));
                        }
                        callback.onResult(voices, null);
                    } else {
                        // we get an error JSON for an invalid key
                        String errStr = "Error in list voices: Get error json";
                        AppLog.error(errStr);
                        callback.onResult(null, errStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errStr = "Error: " + e.getMessage();
                    AppLog.error(errStr);
                    callback.onResult(null, errStr);
                }
            }
        }).start();
    }
}
