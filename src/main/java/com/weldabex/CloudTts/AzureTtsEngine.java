/*
 * Wraps one OkHttp client, whose connect, read and write timeouts all take
 * CloudTtsSettings.getTimeoutMs, and two handler threads: messages with what 11 go to onDownload
 * and those with what 12 to handleSpeak, each with its payload cast to AzureSpeechJob.
 * fetchVoiceList makes a blocking GET to the voices URL from AzurePrefs with the subscription key
 * header and passes a 200 body to AzurePrefs.parseVoices. setVoice and setSettings empty the job
 * queue whenever the voice changes or new settings arrive.
 */
package com.weldabex.CloudTts;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.speech.tts.UtteranceProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.taskutil.AppLog;
import taskutil.TaskRunner;

/**
 * Azure TTS engine: HTTP client, list of voices and the download/speak handlers.
 */
class AzureTtsEngine {

    /**
     * Optional receiver of fetchVoiceList errors; when null, failures are only logged, or for a
     * bad HTTP reply dropped silently.
     */
    UtteranceProgressListener listener = null;
    /**
     * Emptied on every voice change and every settings change; setVoice locks on it while swapping
     * the voice.
     */
    private final ArrayList queue = new ArrayList();
    private final Handler downloadHandler;
    private final WorkerFlag downloadState = new WorkerFlag();
    private final Handler speakHandler;
    private final WorkerFlag speakState = new WorkerFlag();
    private Voice2 voice;
    private AzureTtsSettings settings;
    private final OkHttpClient httpClient;
    private boolean slowRecEnabled;
    private short channels = 1;
    private short bitDepth = 16;
    private int bufferPos = 0;
    private AudioTrack audioTrack = null;

    public AzureTtsEngine() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpClient = httpBuilder.connectTimeout(CloudTtsSettings.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .readTimeout(CloudTtsSettings.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .writeTimeout(CloudTtsSettings.getTimeoutMs(), TimeUnit.MILLISECONDS).build();

        // Each HandlerThread runs its own looper, so downloads and speech run apart from each
        // other and from the caller.
        HandlerThread downloadThread = new HandlerThread("TtsDlThread");
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any other what value is ignored.
                if (msg.what == 11) {
                    final AzureSpeechJob job = (AzureSpeechJob) msg.obj;
                    onDownload(job, 0);
                }
            }
        };

        HandlerThread speakThread = new HandlerThread("TtsSpeakThread");
        speakThread.start();
        speakHandler = new Handler(speakThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 12) {
                    final AzureSpeechJob job = (AzureSpeechJob) msg.obj;
                    runSpeak(AzureTtsEngine.this, job);
                }
            }
        };
    }

    /**
     * Static entry so the anonymous speak handler can reach the private handleSpeak.
     */
    static void runSpeak(AzureTtsEngine azureTtsEngine, AzureSpeechJob speechJob) {
        azureTtsEngine.handleSpeak(speechJob);
    }

    private void handleSpeak(final AzureSpeechJob job) {
        new TaskRunner();
    }

    public void onDownload(final AzureSpeechJob job, final int seq) {
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void fetchVoiceList() {
        // getTokenEndpoint is called first on purpose: on first load it builds the voices URL that
        // the next two tests read. A missing endpoint or a URL that is not https returns without
        // notifying the listener.
        if (AzurePrefs.getTokenEndpoint().length() == 0 || AzurePrefs.getVoicesUrl() == null || !AzurePrefs.getVoicesUrl().startsWith("https://"))
            return;

        Request request = new Request.Builder()
                .url(AzurePrefs.getVoicesUrl())
                .addHeader("Ocp-Apim-Subscription-Key", AzurePrefs.getApiKey())
                .build();

        try {
            // Blocking network call; Android refuses network work on the main thread, so callers
            // such as AzureTts.fetchVoices run it on a worker thread.
            Response response = getHttpClient().newCall(request).execute();
            if (response != null) {
                // Only the 200 case with a body is parsed. Anything else reports -6 to the
                // listener when one is set.
                if (response.code() == 200 && response.body() != null) {
                    // string() reads the whole body into memory before it is closed and parsed.
                    String result = response.body().string();
                    response.body().close();
                    AzurePrefs.parseVoices(result);
                } else {
                    response.close();
                    if (listener != null)
                        listener.onError("", -6);
                }
            }
        } catch (IllegalArgumentException ex) {
            // Logged only; the listener is not told.
            AppLog.error("Error in obtainListOfVoices: ", ex);
            ex.printStackTrace();
        } catch (IOException ex) {
            // Timeouts and connection failures arrive here and report -42.
            if (listener != null)
                listener.onError("", -42);
            AppLog.error("Azure getListOfVoices() error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * New settings make queued jobs stale, so the queue is emptied.
     */
    protected void setSettings(AzureTtsSettings settings) {
        this.settings = settings;
        this.queue.clear();
    }

    public void setVoice(Voice2 voice) {
        // Refreshed on every call, even when the voice is unchanged.
        slowRecEnabled = CloudTtsSettings.isSlowRecEnabled();

        // The first voice, or one that isSameVoice rejects, replaces the stored one and empties
        // the queue under its lock; an equal voice keeps the old object and the queue.
        if ((this.voice == null) || (!this.voice.isSameVoice(voice))) {
            synchronized (this.queue) {
                this.queue.clear();
                this.voice = voice;
            }
        }
    }

    /**
     * Mutable holder for a running flag, one for each worker thread.
     */
    private static class WorkerFlag {

        boolean running = false;
    }
}
