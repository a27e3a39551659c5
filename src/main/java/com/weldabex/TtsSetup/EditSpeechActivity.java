/*
 * Lets the user view and edit the ordered list of text replacement rules for one language, try the
 * rule in the editor on a sample sentence, hear the result through text-to-speech, and copy rule
 * files to or from a chosen folder. Rules come from CldWrapper after it is initialised for the
 * voice's language and are held in the replacements list, which backs the ListView adapter. Every
 * add, edit, move or delete rewrites replace-<langCode>.txt in configDir from that list.
 * selectedIndex ties the list selection to the editor fields, with -1 meaning a new, unsaved rule.
 * In portrait the screen switches between the list and the editor, while in landscape both stay
 * visible and only their enabled state changes.
 */
package com.weldabex.TtsSetup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditSpeechActivity extends AppCompatActivity {
    private Spinner kindSpinner;
    private EditText patternEdit;
    private EditText replaceEdit;
    private EditText testEdit;
    private EditText testReplEdit;
    private ListView listView;
    private ArrayAdapter<Replacement> replacementAdapter;
    /**
     * Shared with replacementAdapter, which wraps this same list, so code changes it in place and
     * then calls notifyDataSetChanged; its order is the line order written by saveReplacements.
     */
    private ArrayList<Replacement> replacements = new ArrayList<Replacement>();

    /**
     * Index of the rule loaded into the editor, or -1 when none is selected or a new rule is being
     * added; onSave appends when it is negative and overwrites that entry otherwise.
     */
    private int selectedIndex = -1;
    private String engineName;
    private String voiceLocale;
    private String voiceName;
    private String languageName;
	/**
	 * Derived from voiceLocale in loadReplacements; it is used both to initialise the native rule
	 * set and to name the rule file replace-<langCode>.txt.
	 */
	private String langCode;
    private String configDir;
    private ArrayList<String> availableVoices = null;
    /**
     * Folder the file picker opens in; exportSpeech and importSpeech replace it with the folder
     * last chosen.
     */
    private String startPath = "/sdcard";
    private boolean darkTheme = false;

    private TextToSpeech tts = null;
    /**
     * Text waiting for a newly created engine to finish initialising; initListener speaks it and
     * clears it.
     */
    private String pendingSpeech = null;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        // Fires for typed edits and also for the setText calls made when a list row is clicked.
        // When the replaced result is on screen (test input hidden), onClickTestView takes its
        // first branch, which brings back the unreplaced input and the plain button label rather
        // than recomputing the result.
        @Override public void afterTextChanged(Editable er) {
            if (testEdit.getVisibility() == View.GONE)
                onClickTestView(null);  // update the translated text
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that the inflated views use it; the
        // same flag is passed on to the file picker and the voice selector.
        darkTheme = getIntent().getBooleanExtra("isDarkTheme", false);
        if (darkTheme)
            setTheme(R.style.Theme_AppCompat);
        else
            setTheme(R.style.Theme_AppCompat_Light);

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        engineName = intent.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE");
        // Without an engine extra, the system default synthesizer from secure settings is used.
        if (engineName == null)
            engineName = Settings.Secure.getString(getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);

        voiceLocale = intent.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC");
        voiceName = intent.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME");
        configDir = intent.getStringExtra("com.weldabex.TtsSetup.CONFIG_DIR");
        // Every load and save builds its path from configDir, so without it the activity shows a
        // message and calls finish.
        if (configDir == null) {
            TtsLog.msgBox(this, "_configDir is null! Fix it!!");
            finish();
        }

        setContentView(R.layout.edit_speech);

        // get references to all views
        kindSpinner = findViewById(R.id.spinner);
        patternEdit = findViewById(R.id.editPattern);
        replaceEdit = findViewById(R.id.editReplace);
        testEdit = findViewById(R.id.editText);
        testReplEdit = findViewById(R.id.editTextRepl);
        if (getIntent().hasExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE")) {
            testEdit.setText(getIntent().getStringExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE"));
        }
        listView = findViewById(android.R.id.list);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.search_kinds, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Spinner positions 0, 1 and 2 are used directly as the rule kind, matching
        // Replacement.kind and the prefixes written by saveReplacements.
        kindSpinner.setAdapter(adapter);
        kindSpinner.setSelection(0);
        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });


        // loadReplacements creates the adapter and the item-click listener, so it has to run
        // before performItemClick; clicking row 0 fills the editor with the first rule.
        loadReplacements();
        updateViews();
        if (replacements.size() > 0) {
            listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
        }

        ImageButton langButton = findViewById(R.id.lang_button);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            langButton.setVisibility(View.GONE);
        else
            langButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openVoiceSelector();
                }
            });

        // Add clears the list check and selectedIndex, presets kind position 1 with empty fields,
        // and opens the editor; onSave then appends, because selectedIndex is -1.
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listView.setItemChecked(-1, true);
                    selectedIndex = -1;
                    kindSpinner.setSelection(1);
                    patternEdit.setText("");
                    replaceEdit.setText("");
                    showEditItem();
                }
        });
        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectedIndex > -1 && selectedIndex < replacements.size()) {
                    showEditItem();
                }
            }
        });
        findViewById(R.id.del_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                deleteSelected();
            }
        });
        findViewById(R.id.speak_repl_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { speakReplacement(); }
        });
        findViewById(R.id.speak_test_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Speaks the test sentence after the rule in the editor is applied, with tags
                // stripped for speech.
                EditSpeechActivity.this.speak(applyReplacementsToText(true));
            }
        });
        patternEdit.addTextChangedListener(textWatcher);
        replaceEdit.addTextChangedListener(textWatcher);
    }
    
    /**
     * Remembered so that a menu action stopped by the storage permission prompt can be replayed
     * once the permission is granted.
     */
    private MenuItem lastMenuItem = null;
    /**
     * Returns true only when write access is already granted. Otherwise it shows a non-cancelable
     * prompt whose button requests the permission under code 123, and returns false so that the
     * caller stops and waits for onRequestPermissionsResult.
     */
    boolean checkStoragePermission() {
        boolean storagePermOk = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.hts_storage_perm_prompt);
            adb.setNeutralButton(R.string.hts_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(EditSpeechActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);
                    dialog.dismiss();
                }
            });
            Dialog d = adb.create();
            d.setCancelable(false);
            d.show();
        } else
            storagePermOk = true;
        return storagePermOk;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our storage permission request
        if (requestCode == 123) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(R.string.hts_no_perm);
                adb.setNeutralButton(android.R.string.ok, null);
                Dialog d = adb.create();
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                d.show();
            } else if (lastMenuItem != null) {
                // Permission granted, repeat the last menu action.
                onOptionsItemSelected(lastMenuItem);
            }
        }
    }
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speech_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        lastMenuItem = item;
        // Handle item selection
        int itemId = item.getItemId();
        // Up navigation is consumed when it saves an open edit; otherwise super handles it, using
        // createParentIntent.
        if (itemId == android.R.id.home) {
            if (saveIfEditing())
                return true;
        } else if (itemId == R.id.export_speech) {
            // The picker is asked for a folder; its result returns to onActivityResult under
            // request code 12 and goes to exportSpeech.
            if (!checkStoragePermission())
                return true;
            Intent intent = new Intent(getBaseContext(), GenericFileDialog.class);
            intent.putExtra("isDarkTheme", darkTheme);
            intent.putExtra("START_PATH", startPath);
            intent.putExtra("MUST_SELECT_DIR", true);
            intent.putExtra("SELECTION_MODE", 0);
            intent.putExtra("SET_TITLE_TEXT", getString(R.string.hts_exp_speech_folder));
            startActivityForResult(intent, 12);
            return true;
        } else if (itemId == R.id.import_speech) {
            // Same picker, limited to txt files; request code 13 leads to importSpeech.
            if (!checkStoragePermission())
                return true;
            Intent intent = new Intent(getBaseContext(), GenericFileDialog.class);
            intent.putExtra("START_PATH", startPath);
            intent.putExtra("isDarkTheme", darkTheme);
            intent.putExtra("MUST_SELECT_DIR", true);
            intent.putExtra("SELECTION_MODE", 1);
            intent.putExtra("SET_TITLE_TEXT", getString(R.string.hts_imp_speech_folder));
            intent.putExtra("FORMAT_FILTER", new String[] {"txt"});
            startActivityForResult(intent, 13);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Swaps the selected rule with the one above it, rewrites the file, then clicks the new index
     * so that the selection and the editor follow the moved rule. Example: with selectedIndex 3,
     * entries 2 and 3 trade places and the selection becomes 2; index 0 cannot move up.
     */
    public void onClickMoveUp(View v) {
        if (selectedIndex > 0 && selectedIndex < replacements.size()) {
            Replacement repTmp = replacements.get(selectedIndex);
            replacements.set(selectedIndex, replacements.get(selectedIndex-1));
            replacements.set(selectedIndex-1, repTmp);
            selectedIndex--;
            saveReplacements();
            replacementAdapter.notifyDataSetChanged();
            updateViews();
            listView.performItemClick(null, selectedIndex, listView.getAdapter().getItemId(selectedIndex));
        }
    }

    public void onClickMoveDown(View v) {
        // The bound size()-1 keeps the last rule from moving down, so selectedIndex+1 is always a
        // valid index.
        if (selectedIndex >= 0 && selectedIndex < replacements.size()-1) {
            Replacement repTmp = replacements.get(selectedIndex);
            replacements.set(selectedIndex, replacements.get(selectedIndex+1));
            replacements.set(selectedIndex+1, repTmp);
            selectedIndex++;
            saveReplacements();
            replacementAdapter.notifyDataSetChanged();
            updateViews();
            listView.performItemClick(null, selectedIndex, listView.getAdapter().getItemId(selectedIndex));

        }
    }

    /**
     * One rule. kind is 0, 1 or 2, equal to the spinner position, and decides the prefix
     * saveReplacements writes: '^' for 0, none for 1, '*' for 2.
     */
    class Replacement {
        int kind;
        String pattern;
        String replacement;

        /**
         * Constructor used when reading the file, to translate the tag.
         */
        Replacement(String kindTag, String pattern, String replacement) {
            // Only the first character of the tag counts: 's' gives 0, 'i' gives 1, and any other
            // character gives 2.
            switch (kindTag.charAt(0)) {
                case 's': kind = 0; break;
                case 'i': kind = 1; break;
                default: kind = 2; break;
            }
            this.pattern = pattern;
            this.replacement = replacement;
        }
        Replacement(int kind, String pattern, String replacement) {
            this.kind = kind;
            this.pattern = pattern;
            this.replacement = replacement;
        }
    }

    /**
     * Rebuilds the list for the language of voiceLocale. It initialises CldWrapper with configDir
     * and langCode, then requests entries by index 0, 1, 2 and so on until it gets null; each
     * array holds tag, pattern and replacement. It also creates a new adapter and click listener,
     * so callers run updateViews and any reselection afterwards.
     */
    private void loadReplacements() {
        replacements.clear();
        Locale loc = LocaleUtil.fromString(voiceLocale);
	    langCode = LocaleUtil.getLangCode(loc);
        languageName = loc.getDisplayLanguage();
        CldWrapper.initExtractorNative(configDir, langCode, 1, null, 0);
        // The "%1" placeholder in the title string is replaced with the language's display name.
        setTitle(getString(R.string.hts_speech_edit_title).replace("%1", languageName));
        int i = 0;
        String[] repItem = CldWrapper.getReplacementNative(i++);
        while (repItem != null) {
            replacements.add(new Replacement(repItem[0], repItem[1], repItem[2]));
            repItem = CldWrapper.getReplacementNative(i++);
        }

        // The activated two-line row exists from API 14 on; older devices get the single-choice
        // row.
        final int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? android.R.layout.simple_list_item_activated_2
                : android.R.layout.simple_list_item_single_choice;

        replacementAdapter = new ArrayAdapter<Replacement>(this, layoutId, replacements) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // assign the views to the rows in the list
                View view = convertView;
                if(view == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Rows are reused through convertView and inflated only when none is supplied.
                    view = inflater.inflate(layoutId, null);
                }
                // Fill the view with items
                Replacement replacement = replacements.get(position);
                TextView pattern = view.findViewById(android.R.id.text1);
                pattern.setText(replacement.pattern);
                if (!darkTheme)
                    pattern.setTextColor(getResources().getColor(R.color.black));

                // text2 shows the replacement text. If the row layout has no text2, the lookup
                // returns null, the exception is swallowed, and only the pattern is shown.
                try {
                    TextView kindTxt = view.findViewById(android.R.id.text2);
                    kindTxt.setText(replacement.replacement);
                    if (!darkTheme)
                        kindTxt.setTextColor(getResources().getColor(R.color.ddkgray));

                } catch (Exception e) {

                }
                return view;
            }
        };
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(replacementAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Selecting a row copies the rule into the three editor fields; these setText calls
            // also trigger textWatcher.
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setSelection(position);
                selectedIndex = position;
                kindSpinner.setSelection(replacements.get(position).kind);
                patternEdit.setText(replacements.get(position).pattern);
                replaceEdit.setText(replacements.get(position).replacement);
            }
        });
    }

    @Override protected void onPause() {
        // The engine is released whenever the activity leaves the foreground; speak creates a new
        // one when needed.
        TtsHelper.shutdown(tts);
        tts = null;
        super.onPause();
    }

    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        // Sets the chosen voice, then speaks any queued text. pendingSpeech is cleared in finally
        // so that a failure here cannot replay the text on a later init.
        @Override public void onInit(int status) {
            try {
                TtsHelper.setVoice(tts, LocaleUtil.fromString(voiceLocale), voiceName);
                if (pendingSpeech != null)
                    TtsHelper.speak(tts, pendingSpeech, TextToSpeech.QUEUE_FLUSH, null);
            } catch(Exception e) {
                TtsLog.err("in _ttsInit.OnInit(), expecption e: " + e);
            } finally {
                pendingSpeech = null;
            }
        }
    };

    /**
     * With a live engine the text is spoken at once, flushing the queue. When there is no engine,
     * or speaking throws (the engine is then shut down), the text is stored in pendingSpeech and a
     * new engine is created; its init listener speaks the text.
     */
    private void speak(String text) {
        if (tts != null)
            try {
                TtsHelper.speak(tts, text, TextToSpeech.QUEUE_FLUSH, null);
                return;
            } catch (Exception e) {
                TtsLog.err("in say(), exception: " + e);
                TtsHelper.shutdown(tts);
                tts = null;
            }
        pendingSpeech = text;
        tts = TtsHelper.createTts(this, initListener, engineName);
    }

    private void speakReplacement() {
        speak(replaceEdit.getText().toString());
    }

    /**
     * Applies only the rule now in the editor fields, not the saved list, to the test sentence.
     * For kind 2 with an invalid regex it returns an empty string after validatePattern shows its
     * error. With bStrip true, as when speaking, tags are stripped and the text trimmed, then &lt;
     * and &gt; become < and >. onClickTestView passes false and displays the unstripped result.
     */
    private String applyReplacementsToText(boolean bStrip) {
        String pattern = patternEdit.getText().toString();
        String replacement = replaceEdit.getText().toString();
        int kind = kindSpinner.getSelectedItemPosition();
        String text = testEdit.getText().toString();

        if (kind == 2 && !validatePattern())
            return "";

        try {
            text = CldWrapper.applyReplacementNative(text, kind, pattern, replacement);
            if (bStrip) {
                text = CldWrapper.stripTagsTrimNative(text);
                // Undo html escaping for the sake of displaying for users!
                text = text.replaceAll("&lt;", "<");
                text = text.replaceAll("&gt;", ">");
		    }
        } catch (Exception e) {
            TtsLog.err("in speakText() exception: " + e);
        }
        return text;
    }

    /**
     * Toggles the test area: from the input view it computes and shows the replaced text; from the
     * result view it shows the input again.
     */
    public void onClickTestView(View v) {
        Button bt = findViewById(R.id.test_view);
        if (testEdit.getVisibility() == View.GONE) {
            testReplEdit.setVisibility(View.GONE);
            testEdit.setVisibility(View.VISIBLE);
            bt.setText(R.string.hts_test_text);
        } else {
            testReplEdit.setVisibility(View.VISIBLE);
            testEdit.setVisibility(View.GONE);
            testReplEdit.setText(applyReplacementsToText(false));
            bt.setText(R.string.hts_test_text_repl);
        }
    }

    /**
     * Rewrites replace-<langCode>.txt in configDir from the whole list, one rule per line,
     * replacing the old contents. Inner quotes are doubled: kind 0 with pattern Dr. and
     * replacement Doctor is written as ^"Dr." "Doctor", and a kind 1 pattern a"b is written as
     * "a""b". Failures to open the file or to use the encoding are IOExceptions and are only
     * logged.
     */
    private void saveReplacements() {
        String fileName = configDir + "/replace-" + langCode + ".txt";
        PrintWriter out = null;
        try {
            out = new PrintWriter(fileName,"UTF-8");
            StringBuilder sb = new StringBuilder(128);
            for (Replacement repItem : replacements) {
                if (repItem.kind == 0)
                    sb.append('^');
                else if (repItem.kind == 2)
                    sb.append('*');

                sb.append('"').append(repItem.pattern.replace("\"", "\"\"")).append('"');
                sb.append(' ');
                sb.append('"').append(repItem.replacement.replace("\"", "\"\"")).append('"');
                out.println(sb);
                // The builder is reused for each line, so it is emptied after each println.
                sb.delete(0, sb.length());
            }
        } catch (IOException e) {
            TtsLog.err("Failed to save replacement file: " + fileName + " " + e);
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
        }

    }

    /**
     * Asks for confirmation and does nothing when no valid rule is selected.
     */
    private void deleteSelected() {
        if (selectedIndex >= 0 && selectedIndex < replacements.size()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.hts_delete_sel);
            adb.setCancelable(false);
            adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // selectedIndex is read when Yes is pressed, not when the dialog was
                        // built.
                        replacements.remove(selectedIndex);
                        saveReplacements();
                        replacementAdapter.notifyDataSetChanged();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // should not happen
                    }
                    updateViews();
                    // Keeps the selection in range. Example: deleting index 4 of five rules leaves
                    // four, so the selection moves to 3; deleting the only rule gives -1.
                    if (selectedIndex >= replacements.size()) {
                        selectedIndex = replacements.size() - 1;
                    }
                    if (selectedIndex >= 0) {
                        try {
                            listView.performItemClick(null, selectedIndex, listView.getAdapter().getItemId(selectedIndex));
                        } catch (Exception e) {
                            // should not happen
                        }
                    } else {
                        // With an empty list the editor is reset to kind position 1 and blank
                        // fields, as for Add.
                        kindSpinner.setSelection(1);
                        patternEdit.setText("");
                        replaceEdit.setText("");
                    }
                }
            });
            adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.create().show();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateViews() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.edit_list).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_repl_item).setVisibility(View.GONE);
        } else {
            listView.setEnabled(true);
            // Restore full opacity of the list view if android supports it
            try {
                // View.setAlpha was added in API 11, matching the TargetApi annotation; on older
                // platforms the call raises NoSuchMethodError, which is ignored.
                listView.setAlpha(1.0f);
            } catch(NoSuchMethodError e) { /* just do nothing */ }
            setViewEnabled(findViewById(R.id.edit_item), false);
        }

        View emptyInfo = findViewById(R.id.emptyInfo);
        if(replacements.size() > 0) {
            emptyInfo.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();
        } else {
            listView.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
            emptyInfo.requestFocus();
        }
    }
    
    @Override public Intent getSupportParentActivityIntent(){
        return createParentIntent();
    }

    @Override public Intent getParentActivityIntent(){
        return createParentIntent();
    }

    /**
     * Only the presence of the parentActClass extra is checked, not its value. In that case the
     * fixed class name is loaded by reflection, and if that class is absent, or the extra is
     * missing, the voice selector becomes the parent. The flags bring an existing parent instance
     * to the front instead of stacking a new one.
     */
    private Intent createParentIntent(){
        Intent prIntent = null;
        if (getIntent().getStringExtra("parentActClass") != null) {
            String pcn = "com.weldabex.avar.SettingsActivity";
			try {
				prIntent = new Intent(this, Class.forName(pcn));
			} catch (ClassNotFoundException e) {
			}
        }
        if (prIntent == null)
		    prIntent = new Intent(this, VoiceSelectorActivity.class);
		
        prIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return prIntent;
    }

    /**
     * Opens the voice selector for the current language and config folder, marked as used for
     * replacements; its choice returns under request code 10.
     */
    private void openVoiceSelector() {
        Intent intent = new Intent(this, VoiceSelectorActivity.class);
        intent.putExtra("isDarkTheme", darkTheme);
        intent.putExtra("com.weldabex.TtsSetup.INIT_LANG", langCode);
        intent.putExtra("com.weldabex.TtsSetup.CONFIG_DIR", configDir);
        intent.putExtra("com.weldabex.TtsSetup.FOR_REPLACEMENTS", true);
        VoiceSelectorActivity.prepareStart();
        startActivityForResult(intent, 10);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored.
        if (resultCode != RESULT_CANCELED && data != null) {
            if(requestCode == 10) {
                // A new voice can mean a new language, so the list is reloaded from the native
                // side, the layout refreshed and the first rule selected.
                engineName = data.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE");
                voiceLocale = data.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC");
                voiceName = data.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME");
                // Language changed, reload replacements
    	        loadReplacements();
                updateViews();
                if (replacements.size() > 0) {
                    listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
                }
            } else if (requestCode == 11) {
                // Stores the voice list from the result and reopens the voice selector.
                availableVoices = data.getStringArrayListExtra("availableVoices");
                openVoiceSelector();
			} else if (requestCode == 12) {
                if (data.getStringExtra("RESULT_PATH") != null)
                    exportSpeech(data.getStringExtra("RESULT_PATH"));
			} else if (requestCode == 13) {
                if (data.getStringExtra("RESULT_PATH") != null)
                    importSpeech(data.getStringExtra("RESULT_PATH"));
            }
        }
    }

    /**
     * Saves the list first, so the file on disk matches the screen, then copies every matching
     * rule file in configDir into the chosen folder on a background task. The summary dialog lists
     * only the files whose copy reported success.
     */
    void exportSpeech(final String path) {
        saveReplacements();
        startPath = path;
        String destFileName = configDir + "/replace-" + langCode + ".txt";
        final File gDir = new File(configDir);
        // Accepts plain files named replace-XXX.txt with exactly three characters, compared in
        // lower case: Replace-ENG.TXT passes with lang "eng" from characters 8 to 11, while
        // replace-en.txt fails the match.
        final File[] files = gDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                boolean bRes = false;
                if (pathname.isDirectory())
                    return false;
                String fnLc = pathname.getName().toLowerCase();
                if (fnLc.matches("replace-...\\.txt")) {
                    String lang = fnLc.substring(8, 11);
                    try {
                        new Locale(lang);
                        bRes = true;
                    } catch (Exception e) {
                        // if Locale can't create..
                    }
                }
                return bRes;
            }
        });
        if (files == null || files.length < 1) {
            TtsLog.msgBox(this, R.string.hts_nothing_export);
        } else {
            final StringBuilder summary = new StringBuilder(getString(R.string.hts_speech_exported));
            // Indeterminate and not cancelable, so the user waits until finishExport dismisses it.
            final ProgressDialog progressDlg = ProgressDialog.show(this, null, getString(R.string.hts_wait), true, false);
            new AsyncTask<Integer, Void, Integer>() {
                @Override protected Integer doInBackground(Integer... cnt) { return runExport(cnt); }
                @Override protected void onPostExecute(Integer res) { finishExport(res); }

                // Runs on the background thread and names it to help identify it; it only copies
                // files and appends to summary.
                protected Integer runExport(Integer... cnt) { // runs on a thread
                    Thread.currentThread().setName("EditSpeechActivity.exportSpeechToThread");
                    for (File f: files) {
                        File destFile =  new File(path + "/" + f.getName());
                        if (AsyncTaskRunner.copyFile(f, destFile)) {
                            summary.append("  ").append(f.getName()).append("\n");
                        }
                    }
                    return 0;
                }

                // Runs on the UI thread after the copies, closing the progress dialog and showing
                // the collected summary.
                protected void finishExport(Integer result) {
                    progressDlg.dismiss();
                    TtsLog.msgBox(EditSpeechActivity.this, summary.toString());
                }

            }.execute(0);
        }
    }

    /**
     * Lists the matching rule files in the chosen folder, shows them for confirmation, and on OK
     * copies them into configDir under the same names on a background task, then reloads the list.
     */
    void importSpeech(final String path) {
        startPath = path;
        final StringBuilder summary = new StringBuilder(getString(R.string.hts_speech_import));
        File gDir = new File(path);
        final File[] files = gDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                boolean bRes = false;
                if (pathname.isDirectory())
                    return false;
                String fnLc = pathname.getName().toLowerCase();
                if (fnLc.matches("replace-...\\.txt")) {
                    String lang = fnLc.substring(8, 11);
                    try {
                        new Locale(lang);
                        bRes = true;
                        // The summary is built while listFiles filters, so it names exactly the
                        // files that will be copied.
                        summary.append("  ").append(pathname.getName()).append("\n");
                    } catch (Exception e) {
                        // if Locale can't create..
                    }
                }
                return bRes;
            }
        });
        if (files == null || files.length < 1) {
            TtsLog.msgBox(this, R.string.hts_nothing_import);
            return;
        }

        summary.append("\n").append(getString(R.string.hts_continue));
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(summary.toString());
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progressDlg = ProgressDialog.show(EditSpeechActivity.this, null, getString(R.string.hts_wait), true, false);
                new AsyncTask<Integer, Void, Integer>() {
                    protected Integer doInBackground(Integer... cnt) { return runImport(cnt); }
                    protected void onPostExecute(Integer res) { finishImport(res); }
                    // Each file is copied from the chosen folder to configDir; the copy result is
                    // not checked.
                    protected Integer runImport(Integer... cnt) { // occurs in a thread
                        Thread.currentThread().setName("EditSpeechActivity.importSpeechFromThread");
                        for (File f: files) {
                            File sourceFile =  new File(path + "/" + f.getName());
                            File destFile =  new File(configDir + "/" + f.getName());
                            AsyncTaskRunner.copyFile(sourceFile, destFile);
                        }
                        return 0;
                    }
                    // After copying, only the current language's file is read back, through
                    // loadReplacements.
                    protected void finishImport(Integer result) {
                        progressDlg.dismiss();
                        loadReplacements();
                        updateViews();
                    }
                }.execute(0);
            }
        });
        adb.setNegativeButton(android.R.string.cancel, null);
        adb.create().show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showEditItem() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.edit_list).setVisibility(View.GONE);
            findViewById(R.id.edit_repl_item).setVisibility(View.VISIBLE);
        } else {
            listView.setEnabled(false);
            try {
                listView.setAlpha(0.5f);
            } catch(NoSuchMethodError e) { /* just do nothing */ }
            setViewEnabled(findViewById(R.id.edit_item), true);
        }
    }

    /**
     * Sets enabled on v and, when disabling, clears its focus, then recurses into the children.
     */
    static void setViewEnabled(View v, boolean enabled) {
        try {
            v.setEnabled(enabled);
            if (!enabled)
                v.clearFocus();
            // For a leaf view the cast throws ClassCastException after the view itself has been
            // updated; the catch ends the recursion at that point.
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewEnabled(vg.getChildAt(i), enabled);
            }
        } catch (Exception e) { /* just ignore */ }
    }

    /**
     * Only kind 2 is checked. It compiles the pattern as a Java regex and, on a syntax error,
     * shows the message in a dialog and returns false; all other kinds return true.
     */
    private boolean validatePattern() {
        boolean bRet = true;
        if (kindSpinner.getSelectedItemPosition() == 2) {
            String rx = patternEdit.getText().toString();
            String errMsg = "";
            try {
                Pattern.compile(rx);
            } catch (PatternSyntaxException e) {
                String ex = e.toString();
                // Drops the exception class name together with the colon and space after it,
                // keeping only the description.
                errMsg = ex.substring(ex.indexOf(':') + 2); // remove the exception class name prefix
                bRet = false;
            }
            if (!bRet) {
                errMsg = getString(R.string.hts_regex_err) + "\n\n" + errMsg;
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(errMsg);
                adb.setNeutralButton("OK", null);
                AlertDialog d = adb.create();
                d.show();
                TextView message = d.findViewById(android.R.id.message);
                // A monospace font keeps the caret line of the regex error aligned under the
                // pattern text.
                message.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            }
        }
        return bRet;
    }

    /**
     * Counts as editing when the editor panel is visible and the pattern field is enabled. In that
     * case it calls onSave and returns true, even if onSave stops early on an invalid or empty
     * pattern.
     */
    private boolean saveIfEditing() {
        boolean bRet = false;
        boolean bEditing = findViewById(R.id.edit_repl_item).getVisibility() == View.VISIBLE
                && findViewById(R.id.editPattern).isEnabled();
        if (bEditing) {
            onSave(null);
            bRet = true;
        }
        return bRet;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If user clicks on the hardware BACK button, then he must mean Save then BACK.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && saveIfEditing())
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns to list mode and reselects. A new, unsaved rule (index -1) falls back to the last
     * rule; an empty list resets the editor fields.
     */
    public void onCancel(View v) {
        updateViews();
        try {
            if (selectedIndex < 0) {
                selectedIndex = replacements.size() - 1;
            }
            if (selectedIndex > -1) {
                listView.performItemClick(null, selectedIndex, listView.getAdapter().getItemId(selectedIndex));
            } else {
                kindSpinner.setSelection(1);
                patternEdit.setText("");
                replaceEdit.setText("");
            }
        } catch (Exception e) {
            // should not happen
        }
    }
    /**
     * An invalid regex shows an error, and an empty pattern is silently ignored; both leave edit
     * mode open.
     */
    public void onSave(View v) {
        if (!validatePattern())
            return;
        String pattern = patternEdit.getText().toString();
        if (pattern.length() == 0)
            return;
        String replacement = replaceEdit.getText().toString();
        if (selectedIndex < 0) {
            // The current size becomes the new rule's index, so it is set before add. Example:
            // with three rules, the new one becomes index 3.
            selectedIndex = replacements.size();
            replacements.add(new Replacement(kindSpinner.getSelectedItemPosition(), pattern, replacement));
        } else {
            Replacement replItem = replacements.get(selectedIndex);
            replItem.kind = kindSpinner.getSelectedItemPosition();
            replItem.pattern = pattern;
            replItem.replacement = replacement;
        }
        // Writes the file, refreshes the list, leaves edit mode, then clicks the saved row to
        // reload it into the editor.
        saveReplacements();
        replacementAdapter.notifyDataSetChanged();
        updateViews();
        try {
            listView.performItemClick(null, selectedIndex, listView.getAdapter().getItemId(selectedIndex));
        } catch (Exception e) {
            // should not happen
        }
    }

}
