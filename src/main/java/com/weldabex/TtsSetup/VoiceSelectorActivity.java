/*
 * A voice picker activity. The first instance creates a TextToSpeech engine. In onInit it collects
 * and sorts the voices and stores them, together with the default engine name, in static fields,
 * then shows them. Later instances find voices set and show the stored list without creating an
 * engine, until prepareStart clears it. A tap maps the row position back to the stored list and
 * returns the result extras. onDestroy shuts down tts, which is null on the stored-list path.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Voice picker: lists the voices of the device's TextToSpeech engine, the language of INIT_LANG
 * first; a tap returns SELECTED_ENGINE, SELECTED_VOICE_LOC and SELECTED_VOICE_NAME.
 */
public class VoiceSelectorActivity extends Activity {
    /** The engine's voices as last read; prepareStart makes the next selector read them again. */
    private static List<Voice> voices = null;
    /**
     * Default engine name read together with voices, kept static beside them so a stored list
     * returns the same engine.
     */
    private static String engine = null;
    private TextToSpeech tts;

    /**
     * Clears only the voice list, so the next onCreate builds a new TextToSpeech and reads the
     * voices again.
     */
    public static void prepareStart() {
        voices = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getBooleanExtra("isDarkTheme", false)
                ? android.R.style.Theme_DeviceDefault : android.R.style.Theme_DeviceDefault_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_selector);
        // Stored-list path: no engine is created here and tts stays null.
        if (voices != null) {
            show();
            return;
        }
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                List<Voice> found = new ArrayList<>();
                // On a failed init, or when the engine reports no voices, found stays empty and
                // that empty list is stored and shown.
                if (status == TextToSpeech.SUCCESS && tts.getVoices() != null)
                    found.addAll(tts.getVoices());
                String lang = getIntent().getStringExtra("com.weldabex.TtsSetup.INIT_LANG");
                // false sorts before true, so voices whose three-letter language code equals
                // INIT_LANG come first. For example, with "eng", an en_US voice precedes fr_FR.
                // Ties are then ordered by locale string and then by name. With no INIT_LANG,
                // every key is true and only the later keys order the list.
                found.sort(Comparator.comparing((Voice v) -> !LocaleUtil.getLangCode(v.getLocale()).equals(lang))
                        .thenComparing(v -> v.getLocale().toString()).thenComparing(Voice::getName));
                voices = found;
                engine = tts.getDefaultEngine();
                show();
            }
        });
    }

    private void show() {
        List<String> labels = new ArrayList<>();
        for (Voice v : voices)
            labels.add(v.getLocale().getDisplayName() + " - " + v.getName());
        ListView list = findViewById(R.id.voice_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels were built from voices in the same order, so the row position indexes
                // voices directly.
                Voice v = voices.get(position);
                setResult(RESULT_OK, new Intent()
                        .putExtra("com.weldabex.TtsSetup.SELECTED_ENGINE", engine)
                        .putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC", v.getLocale().toString())
                        .putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME", v.getName()));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // tts is null when the stored list was shown; TtsHelper.shutdown skips null.
        TtsHelper.shutdown(tts);
        super.onDestroy();
    }
}
