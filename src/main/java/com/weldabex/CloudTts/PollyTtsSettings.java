package com.weldabex.CloudTts;

/**
 * Voice settings for Polly (rate, pitch, volume, sample rate).
 */
class PollyTtsSettings {
    /**
     * All factors start at 1.0 and sampleRate at 0. This class has no setters.
     */
    private float speechRate = 1.0f;
    private float pitch = 1.0f;
    private float volume = 1.0f;
    private int sampleRate = 0;

    public PollyTtsSettings() {
    }
}
