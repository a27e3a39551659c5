/*
 * Owns the Amazon Polly client and two handler threads: messages with what 11 go to onDownload and
 * those with what 12 to handleSpeak, each only while that thread's WorkerFlag is not running.
 * loadVoices builds the client once, signed with PollyConfig credentials in the configured region,
 * then fills PollyConfig.voices from describeVoices and applies the add and remove lines of a
 * downloaded voices config file. On a runtime failure it shuts the client down and clears both, so
 * the next call starts over. PollyTts.reset reads the package-visible handlers and client to stop
 * them.
 */
package com.weldabex.CloudTts;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.speech.tts.UtteranceProgressListener;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.Voice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import app.taskutil.AppLog;
import taskutil.TaskRunner;

/**
 * Amazon Polly engine: client setup, list of voices and the download/speak handlers.
 */
class PollyTtsEngine {

    private final ArrayList queue = new ArrayList();
    final Handler downloadHandler;
    private final WorkerFlag downloadState = new WorkerFlag();
    final Handler speakHandler;
    private final WorkerFlag speakState = new WorkerFlag();
    UtteranceProgressListener listener = null;
    /**
     * Non-null once loadVoices has built it; loadVoices returns at once while it is set.
     */
    AmazonPollyClient pollyClient; // handles the TTS request for Amazon Polly
    private PollyTtsSettings settings;
    private short channels = 1;
    private short bitDepth = 16;
    private int bufferPos = 0;
    private AudioTrack audioTrack = null;

    public PollyTtsEngine() {
        HandlerThread downloadThread = new HandlerThread("TtsDlThread");
        downloadThread.start();

        downloadHandler = new Handler(downloadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // While the download flag is set the message is dropped, not deferred.
                if (msg.what == 11 && !getDownloadState(PollyTtsEngine.this).running) {
                    final PollySpeechJob job = (PollySpeechJob) msg.obj;
                    onDownload(job, 0);
                }
            }
        };


        HandlerThread speakThread = new HandlerThread("TtsSpeakThread");
        speakThread.start();
        speakHandler = new Handler(speakThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 12 && !getSpeakState(PollyTtsEngine.this).running) {
                    final PollySpeechJob job = (PollySpeechJob) msg.obj;
                    runSpeak(PollyTtsEngine.this, job);
                }
            }
        };
    }

    /**
     * Static accessors let the anonymous handlers read the private flags.
     */
    static WorkerFlag getDownloadState(PollyTtsEngine pollyTtsEngine) {
        return pollyTtsEngine.downloadState;
    }

    static WorkerFlag getSpeakState(PollyTtsEngine pollyTtsEngine) {
        return pollyTtsEngine.speakState;
    }

    static void runSpeak(PollyTtsEngine pollyTtsEngine, PollySpeechJob speechJob) {
        pollyTtsEngine.handleSpeak(speechJob);
    }

    private void handleSpeak(final PollySpeechJob job) {
        new TaskRunner();
    }

    public void onDownload(final PollySpeechJob job, final int seq) {
    }

    /**
     * Blocking network call meant for a worker thread such as the one in PollyTts.initClient. A
     * kept client ends the call at once, so a later call neither rebuilds it nor refetches voices.
     */
    void loadVoices() {
        if (pollyClient != null)
            return;
        ClientConfiguration clientConfig = new ClientConfiguration();

        int timeout = CloudTtsSettings.getTimeoutMs();
        // A timeout of 15000 or less keeps the SDK defaults.
        if (timeout > 15000) { // set our timeout if greater than 15 seconds
            clientConfig.setConnectionTimeout(timeout);
            clientConfig.setSocketTimeout(timeout);
        }
        // Forces the SDK's Signature Version 4 signer.
        clientConfig.setSignerOverride("AWS4SignerType");
        // Regions.fromName throws IllegalArgumentException for an unknown name. This runs outside
        // the try below and before a client is kept, so the exception reaches the caller and the
        // next call tries again.
        Region region = Region.getRegion(Regions.fromName(PollyConfig.getRegion()));
        // Credentials are read from preferences when the SDK signs a request, not here.
        pollyClient = new AmazonPollyClient(new PollyConfig.PollyCredentials(), clientConfig);
        pollyClient.setRegion(region);

        // Voices already loaded skip the fetch, as after PollyTts.reset, leaving only the new
        // client.
        if (PollyConfig.voices == null) {
            // Holds a runtime failure so the cleanup below runs once after the try.
            RuntimeException runEx = null;
            DescribeVoicesRequest voicesRequest = new DescribeVoicesRequest(); // to get all of Amazon Polly's voices
            try {
                List<Voice> voices = pollyClient.describeVoices(voicesRequest).getVoices();
                // A null list returns with the client kept and voices still null.
                if (voices == null) {
                    return;
                }
                PollyConfig.voices = new ArrayList(voices.size());
                for  (Voice v : voices) {
                    // Done before the engine loop so every entry of this voice gets the new code.
                    if (v.getLanguageCode().equals("arb"))
                        v.setLanguageCode("ara");
                    // One entry is added per supported engine. The engine "neural" adds " neural"
                    // to the name, so name N with two elements gives "N" and "N neural".
                    for (String aEngine : v.getSupportedEngines()) {
                        String vn = v.getId();
                        if ("neural".equals(aEngine))
                            vn += " neural";
                        Voice2 aVoice = new Voice2(v.getLanguageCode(), vn, Gender.convert(v.getGender()));
                        PollyConfig.voices.add(aVoice);
                    }
                }

                // Null means no config file; the list from the service stays as is.
                final String voicesConfigPath = Voice2.downloadVoicesConfig();
                if (voicesConfigPath == null)
                    return;

                // Text after ';' is dropped. For "+polly:en-US,Foo,Female ;x" the text after the
                // 7-character prefix is "en-US,Foo,Female", which splits into three parts and adds
                // voice Foo unless findVoice already has en-US with Foo. "-polly:Foo" removes only
                // the first entry named exactly Foo, so "Foo neural" stays.
                try (BufferedReader br = new BufferedReader(new FileReader(voicesConfigPath)) ) {
                    for (String line; (line = br.readLine()) != null; ) {
                        int pos = line.indexOf(';');
                        if (pos > -1)
                            line = line.substring(0, pos);
                        line = line.trim();
                        if (line.length() == 0)
                            continue;
                        if (line.startsWith("+polly:")) {
                            line = line.substring(7);
                            String[] lang_name = line.split(",");
                            // Lines with fewer than three fields are skipped; fields past the
                            // third are ignored.
                            if (lang_name.length >= 3 && PollyConfig.findVoice(lang_name[0], lang_name[1]) == null) {
                                Voice2 aVoice = new Voice2(lang_name[0].trim(), lang_name[1].trim(), Gender.convert(lang_name[2].trim()));
                                PollyConfig.voices.add(aVoice);
                            }
                        }
                        else if (line.startsWith("-polly:")) {
                            line = line.substring(7).trim();
                            for (int i = 0; i < PollyConfig.voices.size(); ++i) {
                                if (((Voice2) PollyConfig.voices.get(i)).getName().equals(line)) {
                                    PollyConfig.voices.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A file error keeps the lines applied so far and is not rethrown, so the
                    // client and list survive.
                    AppLog.error("Exception in reading CloudVoices.cfg: ", ex);
                    ex.printStackTrace();
                }
            } catch (RuntimeException ex) {
                // SDK client and service failures are runtime exceptions and land here.
                runEx = ex;
            }

            // The client is shut down and nulled so the next loadVoices rebuilds it, and the null
            // list makes PollyTts.initClient report -1.
            if (runEx != null) {
                AppLog.error("Unable to get available voices.", runEx);
                runEx.printStackTrace();
                if (pollyClient != null)
                    pollyClient.shutdown();
                pollyClient = null;
                PollyConfig.voices = null;
            }
        }
    }

    /**
     * New settings drop queued jobs.
     */
    protected void setSettings(PollyTtsSettings settings) {
        this.settings = settings;
        this.queue.clear();
    }

    /**
     * Holds the running flag the handlers test before taking a message.
     */
    private static class WorkerFlag {
        public WorkerFlag() {
        }

        boolean running = false;
    }
}
