/*
 * Keeps one PollyTts whose PollyTtsEngine gets default PollyTtsSettings. initClient loads the
 * Polly client and voices on a new thread and reports 0 or -1 to the callback; reset stops the
 * engine threads and client so the next getInstance starts over.
 */
package com.weldabex.CloudTts;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import taskutil.AppJob;
import app.taskutil.AppLog;
import app.taskutil.Callback;

class PollyTts extends CloudTtsSettings {
    private PollyTtsEngine engine;
    static private PollyTts instance;

    private PollyTts() {
        instance = this;
        engine = new PollyTtsEngine();
        engine.setSettings(new PollyTtsSettings());
    }

    static PollyTtsEngine getEngine(PollyTts polly) {
        return polly.engine;
    }

    static PollyTts getInstance() {
        if (instance == null)
            instance = new PollyTts();
        return instance;
    }

    /**
     * Acts only when an engine exists, whose threads end here. Afterwards getInstance builds a
     * fresh engine, and loadVoices builds a new client.
     */
    static void reset() {
        // quitSafely lets messages already due finish and drops later ones. PollyConfig.voices is
        // kept, so the next loadVoices builds a client without fetching voices again.
        if (instance != null && instance.engine != null) {
            instance.engine.downloadHandler.getLooper().quitSafely();
            instance.engine.speakHandler.getLooper().quitSafely();
            if (instance.engine.pollyClient != null) {
                instance.engine.pollyClient.shutdown();
                instance.engine.pollyClient = null;
            }
            instance = null;
        }
    }

    public void initClient(Callback callback, AppJob job) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception, an unknown region from loadVoices included, is logged, sent to
                // Crashlytics and clears the voice list.
                try {
                    getEngine(PollyTts.this).loadVoices();
                } catch (Exception e) {
                    AppLog.error("PollyNetTts.initClient: " + e.getMessage());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    PollyConfig.voices = null;
                }
                // The result is -1 when no voice list exists and 0 otherwise; as loadVoices
                // returns early once a client exists, a repeat call reports the current list.
                if (callback != null)
                    callback.onResult(PollyConfig.voices == null ? -1 : 0, null);
            }
        })).start();
    }

}
