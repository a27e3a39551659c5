package com.weldabex.CloudTts;

import app.taskutil.AppContext;

// Audio settings for a speech request: encoding, speaking rate, pitch, volume gain and sample rate.
class AudioConfigBuilder extends TtsJobBase{


  private AudioEncoding encoding = null;
  private float speakingRate = 1;
  private float pitch = 0;
  private float volumeGain = 0;
  /**
   * Read once per builder from default prefs. 0 when the preference is unset.
   */
  private int sampleRate = AppContext.getDefaultPrefs().getInt("GCloudSampRate", 0);

  /**
   * LINEAR16 unless setEncoding changes it. Every setter returns this for chaining.
   */
  AudioConfigBuilder() { encoding = AudioEncoding.LINEAR16; }

  public AudioConfigBuilder setEncoding(AudioEncoding e) {encoding = e; return this;}
  public AudioConfigBuilder setPitch(float p) { pitch = p; return this; }
  public AudioConfigBuilder setSpeakingRate(float r) { speakingRate= r; return this; }


}
