/*
 * Shares AzureTtsEngine's layout: an OkHttp client built with the common timeout, a download
 * thread taking messages with what 11 and a speak thread taking what 12, with payloads cast to
 * SpeechJob. It keeps the voice and an AudioConfigBuilder, and clears its job queue when either
 * changes.
 */
package com.weldabex.CloudTts;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import taskutil.TaskRunner;

/**
 * Package-private engine base with no voice fetching; its handlers call private methods directly.
 */
class BaseTtsEngine {
    UtteranceProgressListener listener = null;
    private final ArrayList queue = new ArrayList();
    private final Handler downloadHandler;
    private final WorkerFlag downloadState = new WorkerFlag();
    private final Handler speakHandler;
    private final WorkerFlag speakState = new WorkerFlag();
    private Voice2 voice;
    private AudioConfigBuilder settings;
    private final OkHttpClient httpClient;
    private boolean slowRecEnabled;
    private short channels = 1;
    private short bitDepth = 16;
    private int bufferPos = 0;
    private AudioTrack audioTrack = null;

    /**
     * Both HandlerThreads are started before their loopers are read, since a HandlerThread's
     * looper exists only once the thread runs.
     */
    BaseTtsEngine() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // All three timeouts take the same value in milliseconds.
        httpClient = httpBuilder.connectTimeout(CloudTtsSettings.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .readTimeout(CloudTtsSettings.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .writeTimeout(CloudTtsSettings.getTimeoutMs(), TimeUnit.MILLISECONDS).build();

        HandlerThread downloadThread = new HandlerThread("TtsDlThread");
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only what 11 starts a download, always with sequence 0; other messages are
                // ignored.
                if (msg.what == 11) {
                    final SpeechJob job = (SpeechJob) msg.obj;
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
                    final SpeechJob job = (SpeechJob) msg.obj;
                    handleSpeak(job);
                }
            }
        };
    }
    private void onDownload(final SpeechJob job, final int seq) {
    }

    private void handleSpeak(final SpeechJob job) {
        new TaskRunner();
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }


    /**
     * Replacing settings drops all queued jobs.
     */
    void setSettings(AudioConfigBuilder settings) {
        this.settings = settings;
        queue.clear();
    }

    /**
     * Reads the slow-rec setting on each call; the queue is emptied under its lock only when there
     * is no voice yet or isSameVoice reports a different one.
     */
    void setVoice(Voice2 newVoice) {
        slowRecEnabled = CloudTtsSettings.isSlowRecEnabled();

        if ((voice == null) || (!voice.isSameVoice(newVoice))) {
            synchronized (queue) {
                queue.clear();
                voice = newVoice;
            }
        }
    }

    /**
     * Per-thread running flag.
     */
    private static class WorkerFlag {
        boolean running = false;
    }
}
