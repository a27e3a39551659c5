package com.weldabex.TtsSetup;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/**
 * Speech through the device's TextToSpeech engine.
 */
public abstract class TtsHelper {
    /** A null engine name uses the device's default engine. */
    public static TextToSpeech createTts(Context context, TextToSpeech.OnInitListener listener, String engineName) {
        return new TextToSpeech(context, listener, engineName);
    }

    /** Picks the engine's voice of that name, or else the locale's default voice. */
    public static void setVoice(TextToSpeech tts, Locale locale, String voiceName) {
        Set<Voice> voices = tts.getVoices();
        if (voiceName != null && voices != null) {
            for (Voice v : voices) {
                if (voiceName.equals(v.getName())) {
                    tts.setVoice(v);
                    return;
                }
            }
        }
        tts.setLanguage(locale);
    }

    public static void speak(TextToSpeech tts, String text, int queueMode, Bundle params) {
        tts.speak(text, queueMode, params, "EditSpeech");
    }

    public static void shutdown(TextToSpeech tts) {
        if (tts != null)
            tts.shutdown();
    }
}
