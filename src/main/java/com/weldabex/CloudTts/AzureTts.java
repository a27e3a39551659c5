/*
 * Keeps one AzureTts whose engine gets voice en-US-AriaRUS with rate and pitch 1.0 on first
 * creation. fetchVoices fetches the voice list on a new thread only when none is cached, and
 * reports the list or an error message through the callback.
 */
package com.weldabex.CloudTts;

/**
 * Azure TTS service provider.
 */
class AzureTts extends CloudTtsSettings {
    private AzureTtsEngine engine;
    static private AzureTts instance;

    /**
     * Sets the shared instance itself, so getInstance only needs to call initVoice afterwards.
     */
    private AzureTts() {
        instance = this;
        engine = new AzureTtsEngine();
    }

    static AzureTtsEngine getEngine(AzureTts azureTts) {
        return azureTts.engine;
    }

    static AzureTts getInstance() {
        if (instance == null) {
            instance = new AzureTts();
            instance.initVoice(null);
        }
        if (instance.engine == null)
            instance.engine = new AzureTtsEngine();
        return instance;
    }

    private void initVoice(Voice2 voice) {
        if (engine == null)
            return;
        if (voice == null)
            voice = new Voice2("en-US", "en-US-AriaRUS");

        engine.setVoice(voice);
        AzureTtsSettings newSet = new AzureTtsSettings().setRate(1.0f).setPitch(1.0f);
        engine.setSettings(newSet);
    }

    /**
     * A key of 20 characters or fewer counts as not configured.
     */
    public boolean isConfigured() {
        return AzurePrefs.getApiKey().length() > 20;
    }


    /**
     * Returns false without starting a thread when not configured; otherwise returns true at once
     * and calls the callback later on the new thread.
     */
    public boolean fetchVoices(final VoiceListCallback callback) {
        if (!isConfigured())
            return false;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (AzurePrefs.getVoices() == null)
                    getEngine(AzureTts.getInstance()).fetchVoiceList();
                if (AzurePrefs.getVoices() == null) {
                    callback.onResult(null, "Error getting list of voices.");
                } else {
                    callback.onResult(AzurePrefs.getVoices(), null);
                }
            }
        })).start();
        return true;
    }

}
