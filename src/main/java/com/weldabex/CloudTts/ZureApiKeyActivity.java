/*
 * Screen for entering, checking and removing speech service credentials made of a key and a region
 * typed as text. Save key stores both at once and asks AzureTts.fetchVoices for the voice list. A
 * non-empty list keeps the credentials; anything else clears them and shows the error. OK clears
 * the stored credentials when the remove control is showing and otherwise closes the screen;
 * onResume then closes it after a removal.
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

public class ZureApiKeyActivity extends AppCompatActivity {
    /**
     * Set after removal so that the next onResume finishes the activity.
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
                    Uri.parse("https://tts-app.example/app/Azure.html"));
            startActivity(browse);
        } catch (Exception e) {
            MsgActivity.showMessage(this, "Error, could not find a browser to show the web page.");
        }
    }

    public void onClickOk(View v) {
        // onCreate makes removeKey visible when a stored key longer than 20 characters exists,
        // which switches OK from closing the screen to removing the credentials.
        if (findViewById(ViewIds.removeKey).getVisibility() == View.VISIBLE) {
            AzurePrefs.clearPrefs();
            MsgActivity.showMessageRes(this, ResourceIds.keyRemoved);
            keySaved = true;
        } else
            finish();
    }

    public void onClickSaveKey(View v) {
        EditText apiKeyTV = findViewById(ViewIds.apiKey);
        EditText regionTV = findViewById(ViewIds.azureRegion);
        // Both fields are read before the input views are hidden, and the region text is passed on
        // exactly as typed.
        final String key = apiKeyTV.getText().toString();
        final String region = regionTV.getText().toString();
        findViewById(ViewIds.enterKey).setVisibility(View.GONE);
        findViewById(ViewIds.progress).setVisibility(View.VISIBLE);

        // save credentials preemptively
        AzurePrefs.saveCredentials(key, region);

        // Check if credentials ok with fetchVoices
        AzureTts.getInstance().fetchVoices(new CloudTtsSettings.VoiceListCallback() {
            @Override
            public void onResult(List voices, String errMsg) {
                // runOnUiThread lets the result update views on whichever thread fetchVoices calls
                // back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(ViewIds.progress).setVisibility(View.GONE);
                        // The credentials were saved before the check, so success needs no further
                        // write. Any null or empty list clears them with AzurePrefs.clearPrefs and
                        // reopens the prompt, showing errMsg.
                        if (voices != null && voices.size() > 0) {
                            // we got our connection working
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ((TextView)findViewById(ViewIds.keyStatus)).setText(ResourceIds.keyAccepted);
                                    findViewById(ViewIds.keyOk).setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // no voices returned - maybe wrong key or region, start error dialog
                            AzurePrefs.clearPrefs();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(ViewIds.enterKey).setVisibility(View.VISIBLE);
                                    MsgActivity.showMessage(ZureApiKeyActivity.this,
                                            "Connection problem or invalid key.\n\n" + errMsg);
                                }
                            });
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
        setContentView(LayoutIds.azureApiKey);
        String savedKey = AzurePrefs.getApiKey();
        // Keys of 20 characters or fewer count as not saved, so a shorter stored key still shows
        // the enter prompt and no remove control.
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
