/*
 * Dialog-style screen for entering, checking and removing the stored speech API key. onCreate
 * picks the starting state from the saved key. Save key asks GoogleTtsClient.listVoices for voices
 * using the typed key, and stores the key only when at least one voice comes back. OK removes the
 * stored key when the remove control is showing and otherwise closes the screen; after a removal,
 * onResume closes it.
 */
package com.weldabex.CloudTts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lifecycle.ActivityHooks;
import taskutil.LayoutIds;
import app.taskutil.LocaleHelper;
import app.taskutil.ResourceIds;
import app.taskutil.StyleManager;
import taskutil.ViewIds;

import com.weldabex.utillib.MsgActivity;

import java.util.List;

public class GogleApiKeyActivity extends AppCompatActivity {
    /**
     * Set after a key removal so that the next onResume finishes the activity, closing it when the
     * screen comes back from the removal message.
     */
    boolean keySaved = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
        ActivityHooks.attach(this);
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickKeyInfo(View v) {
        try {
            Intent browse = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://tts-app.example/app/WaveNet.html"));
            startActivity(browse);
        } catch (Exception e) {
            MsgActivity.showMessage(this, "Error, could not find a browser to show the web page.");
        }
    }

    public void onClickOk(View v) {
        // onCreate shows removeKey when a stored key was found; in that state OK removes the key
        // and leaves closing to onResume instead of finishing at once.
        if (findViewById(ViewIds.removeKey).getVisibility() == View.VISIBLE) {
            GoogleApiKeys.clearApiKey();
            MsgActivity.showMessageRes(this, ResourceIds.keyRemoved);
            keySaved = true;
        } else
            finish();
    }

    public void onClickSaveKey(View v) {
        EditText apiKeyTV = findViewById(ViewIds.apiKey);
        String key = apiKeyTV.getText().toString();
        findViewById(ViewIds.enterKey).setVisibility(View.GONE);
        findViewById(ViewIds.progress).setVisibility(View.VISIBLE);
        // The callback runs on the worker thread that listVoices starts, so every view change is
        // posted to the UI thread; the typed key stays unsaved until the check succeeds.
        GoogleTtsClient.listVoices(key, new CloudTtsSettings.VoiceListCallback() {
            @Override
            public void onResult(List voices, String errMsg) {
                GogleApiKeyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(ViewIds.progress).setVisibility(View.GONE);
                        // Any non-empty list counts as a working key. A null list with errMsg
                        // covers both HTTP failures and parse errors, and the enter-key prompt
                        // comes back for another try.
                        if (voices != null && voices.size() > 0) {
                            // we got our connection working
                            GoogleApiKeys.saveApiKey(key);
                            ((TextView)findViewById(ViewIds.keyStatus)).setText(ResourceIds.keyAccepted);
                            findViewById(ViewIds.keyOk).setVisibility(View.VISIBLE);
                        } else {
                            // no voices returned - maybe wrong key, start error dialog
                            findViewById(ViewIds.enterKey).setVisibility(View.VISIBLE);
                            MsgActivity.showMessage(GogleApiKeyActivity.this,
                                    "Connection problem or invalid key.\n\n" + errMsg);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StyleManager.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        getWindow().setDimAmount(0.3f);
        setContentView(LayoutIds.googleApiKey);
        String savedKey = GoogleApiKeys.getApiKey();
        // Keys of 20 characters or fewer count as no saved key: a 15-character value leaves the
        // enter-key prompt showing and reveals no remove control.
        if (savedKey.length() > 20) {
            findViewById(ViewIds.enterKey).setVisibility(View.GONE); // remove "Enter key" prompt
            ((TextView)findViewById(ViewIds.keyStatus)).setText(ResourceIds.keySaved);
            findViewById(ViewIds.keyOk).setVisibility(View.VISIBLE);
            findViewById(ViewIds.removeKey).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (keySaved)
            finish();
    }

}
