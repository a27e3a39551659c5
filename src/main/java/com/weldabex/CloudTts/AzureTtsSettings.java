/*
 * Holds Azure voice parameters: rate, pitch and volume start at 1.0, and the sample rate comes
 * from the default preferences, 0 when unset, with chainable rate and pitch setters.
 */
package com.weldabex.CloudTts;

import app.taskutil.AppContext;

/**
 * Azure voice settings
 */
class AzureTtsSettings {
    private float rate = 1.0f;
    private float pitch = 1.0f;
    private float volume = 1.0f;
    private int sampleRate = 0;

    public AzureTtsSettings() {
        sampleRate = AppContext.getDefaultPrefs().getInt("ZureSampRate", 0);
    }

    public AzureTtsSettings setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public AzureTtsSettings setRate(float rate) {
        this.rate = rate;
        return this;
    }
}
