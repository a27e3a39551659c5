/*
 * Screen for entering, checking and removing cloud speech credentials made of an access key, a
 * secret and a region chosen from a spinner. onCreate fills the spinner with the service's region
 * names and preselects the saved region. It then starts loadRegionNames, which swaps in readable
 * names from a web page. Save key stores the credentials first and asks PollyTts.initClient to
 * check them, clearing them again on failure. While a key exists, picking a different region
 * offers a button that saves only the new region and restarts the client.
 */
package com.weldabex.CloudTts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.weldabex.utillib.MsgActivity;

import org.jsoup.nodes.Element;

import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.lifecycle.ActivityHooks;
import app.taskutil.AppLog;
import taskutil.AudioEvent;
import app.taskutil.Callback;
import taskutil.LayoutIds;
import app.taskutil.LocaleHelper;
import app.taskutil.ResourceIds;
import app.taskutil.StyleManager;
import taskutil.ViewIds;
import org.jsoup.Jsoup;

public class PollyApiKeyActivity extends AppCompatActivity {
    Spinner regionSpinner;
    /**
     * regions and regionNames share indexes: spinner position i is regions.get(i). Region codes
     * are therefore always read from regions, never from the displayed names, which may have been
     * replaced.
     */
    List regions;
    ArrayList regionNames;
    ArrayAdapter regionAdapter;

    /**
     * Runs on its own thread because it reads a web page. Spinner entries are replaced only where
     * the page gives a match. Any failure is only logged, and the entries keep their region names.
     */
    private void loadRegionNames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> fullNameByRegion = new HashMap<>();

                    // Get region names from Amazon's AWS web page
                    URL url = new URL("https://docs.aws.amazon.com/general/latest/gr/pol.html");
                    // Fetches and parses the page with a 5 second timeout and takes the first
                    // table body inside the main-col-body element.
                    Element tbody = Jsoup.parse(url, 5000).getElementById("main-col-body").getElementsByTag("tbody").first();

                    for (Element h : tbody.getElementsByTag("tr")) {
                        AbstractList<Element> tds = h.getElementsByTag("td");
                        String key = tds.get(0).text();
                        String value = tds.get(1).text();
                        // Maps each row's second cell to its first, so a spinner entry equal to a
                        // row's second cell can be swapped for that row's first cell.
                        fullNameByRegion.put(value, key);
                    }

                    // Substitute full name in regionNames
                    for (int i = 0; i < regionNames.size(); ++i) {
                        String rName = (String)regionNames.get(i);
                        String r = fullNameByRegion.get(rName);
                        if (r != null)
                            regionNames.set(i, r);
                    }

                    // The adapter wraps regionNames directly, so notifying it on the UI thread is
                    // enough to redraw the changed entries.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            regionAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error("Error: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
        ActivityHooks.attach(this);
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickChangeReg(View v) {
        // The region is read from regions by spinner position because the displayed text may be a
        // replaced full name.
        final String region = ((Region) (regions.get(regionSpinner.getSelectedItemPosition()))).getName();
        // The new region is saved before PollyTts is reset and initialised again with no callback,
        // and the button is hidden at once.
        PollyConfig.saveRegion(region);
        PollyTts.reset();
        PollyTts.getInstance().initClient(null, null);
        findViewById(ViewIds.changeRegion).setVisibility(View.GONE);
    }

    public void onClickKeyInfo(View v) {
        try {
            Intent browse = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://tts-app.example/app/Polly.html"));
            startActivity(browse);
        } catch (Exception e) {
            MsgActivity.showMessage(this, "Error, could not find a browser to show the web page.");
        }
    }

    public void onClickOk(View v) {
        // onCreate shows removeKey when a key longer than 10 characters is saved; in that state OK
        // clears the credentials and leaves closing to onResume.
        if (findViewById(ViewIds.removeKey).getVisibility() == View.VISIBLE) {
            PollyConfig.clearCredentials();
            MsgActivity.showMessageRes(this, ResourceIds.keyRemoved);
            keySaved = true;
        } else
            finish();
    }

    public void onClickSaveKey(View v) {
        EditText apiKeyTV = findViewById(ViewIds.apiKey);
        EditText secretKeyTV = findViewById(ViewIds.secretKey);
        final String key = apiKeyTV.getText().toString();
        final String secret = secretKeyTV.getText().toString();
        // The region comes from regions by position, as in onClickChangeReg. Key, region and
        // secret are saved before the check and cleared if it fails, so a failed attempt leaves no
        // credentials stored.
        final String region = ((Region)(regions.get(regionSpinner.getSelectedItemPosition()))).getName();
        findViewById(ViewIds.enterKey).setVisibility(View.GONE);
        findViewById(ViewIds.progress).setVisibility(View.VISIBLE);

        // save credentials preemptively
        PollyConfig.saveCredentials(key, region, secret);

        // Check if credentials ok with 'initClient':
        PollyTts.getInstance().initClient(new Callback() {
            @Override
            public void onResult(final int result, AudioEvent audioEvent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(ViewIds.progress).setVisibility(View.GONE);
                        // The code treats result >= 0 as success. Any negative value is a failure,
                        // which clears the just-saved credentials and brings the enter prompt
                        // back.
                        if (result >= 0) {
                            // we got our connection working
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ((TextView)findViewById(ViewIds.keyStatus)).setText(ResourceIds.keyAccepted);
                                    findViewById(ViewIds.keyOk).setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // wrong credentials - wrong key, region or network error
                            PollyConfig.clearCredentials();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(ViewIds.enterKey).setVisibility(View.VISIBLE);
                                    MsgActivity.showMessage(PollyApiKeyActivity.this, "Wrong key or network error");
                                }
                            });
                        }
                    }
                });
            }
        }, null);

    }

    /**
     * Set after removal so that onResume finishes the activity when it comes back to the front.
     */
    private boolean keySaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StyleManager.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        getWindow().setDimAmount(0.3f);
        setContentView(LayoutIds.pollyApiKey);

        // Create a list of available Amazon regions
        regionSpinner = findViewById(ViewIds.regionSpinner);
        regionNames = new ArrayList();
        // Each Region adds its name at the same index. Later replacements in regionNames
        // never change regions.
        regions = RegionUtils.getRegionsForService("polly");
        for (Region r : (List<Region>)regions)
            regionNames.add(r.getName());

        // simple_spinner_item shows each string as it is, so whatever regionNames holds, region
        // name or full name, is what the user sees.
        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames);
        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(regionAdapter);

        // pre-select the saved region
        int selIdx = regionNames.indexOf(PollyConfig.getRegion());
        // -1 when the saved region is not listed, and the spinner then keeps its first item. The
        // lookup compares region names, so it must run before loadRegionNames starts replacing
        // entries.
        if (selIdx > -1)
            regionSpinner.setSelection(selIdx);

        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // whenever you select, if saved region is different from selected, enable the button
                String apiKey = PollyConfig.getApiKey();
                // An empty stored key means credentials are still being entered, so the
                // change-region button is left as it is.
                if (apiKey.length() == 0)
                    return; //Nothing to do, we are in saving mode

                String selRegion = ((Region)(regions.get(pos))).getName();
                // The button shows only when a key is stored and the chosen region differs from
                // the saved one; selecting the saved region again hides it.
                findViewById(ViewIds.changeRegion).setVisibility(selRegion.equals(PollyConfig.getRegion()) ? View.GONE : View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Load full region names from amazon
        loadRegionNames();

        // Show a key, if saved
        String savedKey = PollyConfig.getApiKey();
        // The saved-key view needs more than 10 characters; a shorter stored value leaves the
        // enter prompt showing.
        if (savedKey.length() > 10) {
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
