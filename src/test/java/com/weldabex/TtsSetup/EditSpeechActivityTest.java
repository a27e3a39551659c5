/*
 * Robolectric tests for EditSpeechActivity, which edits the speech replacement rules of one
 * language, kept in replace-<lang>.txt inside the config directory named by the intent. Each rule
 * is one line: an optional kind prefix, then the quoted pattern and the quoted replacement.
 * Spinner position 0 writes "^", 1 writes no prefix and 2 writes "*", which is the regex kind
 * whose "$1" uses the captured group. Each test starts from a fresh directory holding three
 * English rules. The tests cover listing, adding and editing, validation, deletion and moving,
 * preview and speech, export and import, and switching language through VoiceSelectorActivity.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.weldabex.avarSync.ServiceClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class EditSpeechActivityTest {
    /**
     * Three English rules, one of each kind: "^" for Dr., no prefix for st., and "*" for the regex
     * rule that turns "80kg" into "80 kilograms".
     */
    private static final String RULES = "^\"Dr.\" \"Doctor\"\n\"st.\" \"street\"\n*\"(\\d+)kg\" \"$1 kilograms\"\n";
    private Application app;
    private File configDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temporary directory for each test, so file contents never carry over between
        // tests.
        configDir = Files.createTempDirectory("config").toFile();
        Files.write(new File(configDir, "replace-eng.txt").toPath(), RULES.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The voice locale en_US selects the rule file for "eng"; a null dir stands for an intent
     * without a config directory.
     */
    private Intent intent(String dir) {
        return new Intent(app, EditSpeechActivity.class)
                .putExtra("com.weldabex.TtsSetup.CONFIG_DIR", dir)
                .putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC", "en_US")
                .putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME", "en-us-voice")
                .putExtra("com.weldabex.TtsSetup.SELECTED_ENGINE", "com.example.tts");
    }

    private EditSpeechActivity open() {
        return Robolectric.buildActivity(EditSpeechActivity.class, intent(configDir.getPath())).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private List<String> file() throws Exception {
        return Files.readAllLines(new File(configDir, "replace-eng.txt").toPath(), StandardCharsets.UTF_8);
    }

    private static void select(EditSpeechActivity a, int row) {
        ListView list = a.findViewById(android.R.id.list);
        // Clicks the row with the adapter's own id, as a real tap would, so the screen selects
        // that rule and loads it into the editor.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
    }

    /**
     * kind is the spinner position that decides the written prefix: 0 gives "^", 1 gives none, 2
     * gives "*".
     */
    private static void edit(EditSpeechActivity a, int kind, String pattern, String replacement) {
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(kind);
        ((EditText) a.findViewById(R.id.editPattern)).setText(pattern);
        ((EditText) a.findViewById(R.id.editReplace)).setText(replacement);
    }

    @Test
    public void openListsTheLanguagesRules() {
        EditSpeechActivity a = open();
        // The title names the language from the en_US locale, and the file read is
        // replace-eng.txt.
        assertEquals("Speech rules: English", a.getTitle().toString());
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // With nothing chosen, the first rule is loaded into the editor and its "^" prefix shows
        // as spinner position 0.
        assertEquals("Dr.", text(a, R.id.editPattern));
        assertEquals("Doctor", text(a, R.id.editReplace));
        assertEquals(0, ((Spinner) a.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(View.GONE, a.findViewById(R.id.emptyInfo).getVisibility());
    }

    @Test
    public void openWithoutRulesOrConfigDir() throws Exception {
        // An existing directory with no rule file opens normally and shows the empty-list hint.
        EditSpeechActivity empty = Robolectric.buildActivity(EditSpeechActivity.class,
                intent(Files.createTempDirectory("none").toString())).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyInfo).getVisibility());

        // Without a config directory the screen finishes at once and reports the message below
        // through a started activity.
        EditSpeechActivity none = Robolectric.buildActivity(EditSpeechActivity.class, intent(null)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("_configDir is null! Fix it!!", shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
    }

    @Test
    public void addAndEditRulesAreWrittenBack() throws Exception {
        EditSpeechActivity a = open();
        // Adding opens the edit panel for a new rule.
        a.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_repl_item).getVisibility());
        edit(a, 2, "\"(\\w+)\"", "quote $1");
        a.onSave(null);
        // The new rule is appended as the fourth line. Quotes inside the pattern are doubled
        // before wrapping, so the pattern "(\w+)" in quotes becomes """(\w+)""".
        assertEquals("*\"\"\"(\\w+)\"\"\" \"quote $1\"", file().get(3));

        // Row 1 is the "st." rule; editing replaces it in place. Kind 0 now gives it a "^" prefix
        // it did not have before, and the other lines keep their order.
        select(a, 1);
        a.findViewById(R.id.edit_button).performClick();
        edit(a, 0, "St.", "Saint");
        a.onSave(null);
        assertEquals(Arrays.asList("^\"Dr.\" \"Doctor\"", "^\"St.\" \"Saint\"", "*\"(\\d+)kg\" \"$1 kilograms\"",
                "*\"\"\"(\\w+)\"\"\" \"quote $1\""), file());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheEditorBesideTheList() throws Exception {
        EditSpeechActivity a = open();
        a.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_repl_item).getVisibility());
        // The list is disabled while a rule is being edited, so the selection cannot change under
        // the editor.
        assertFalse(a.findViewById(android.R.id.list).isEnabled());
        edit(a, 1, "Mr.", "Mister");
        a.onSave(null);
        // Kind 1 writes the rule with no prefix.
        assertEquals("\"Mr.\" \"Mister\"", file().get(3));
    }

    @Test
    public void emptyPatternOrBadRegexIsNotSaved() throws Exception {
        EditSpeechActivity a = open();
        a.findViewById(R.id.add_button).performClick();
        // An empty pattern is refused without touching the file.
        edit(a, 1, "", "nothing");
        a.onSave(null);
        // As a regex rule, "(unclosed" fails to compile, and an error dialog is shown instead of
        // saving.
        edit(a, 2, "(unclosed", "x");
        a.onSave(null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith(a.getString(R.string.hts_regex_err)));
        // Neither attempt was written, so the file still holds only the three original rules.
        assertEquals(3, file().size());
    }

    @Test
    public void backWhileEditingSaves() throws Exception {
        EditSpeechActivity a = open();
        a.findViewById(R.id.add_button).performClick();
        edit(a, 1, "Mr.", "Mister");
        // Back while the editor is open is consumed: it returns true and saves the rule instead of
        // leaving the screen.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("\"Mr.\" \"Mister\"", file().get(3));
        assertFalse(a.isFinishing());
    }

    @Test
    public void deleteAfterConfirmationAndMoveRules() throws Exception {
        EditSpeechActivity a = open();
        select(a, 1);
        // Deleting asks first; the file changes only after the positive button.
        a.findViewById(R.id.del_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.hts_delete_sel), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog click finish before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("^\"Dr.\" \"Doctor\"", "*\"(\\d+)kg\" \"$1 kilograms\""), file());
        // After row 1 is removed, the regex rule moves into row 1 and is shown in the editor.
        assertEquals("(\\d+)kg", text(a, R.id.editPattern));

        // Moving the selected rule (now in row 1) up swaps it with row 0 in the file; moving it
        // down puts "Dr." first again.
        a.onClickMoveUp(null);
        assertEquals(Arrays.asList("*\"(\\d+)kg\" \"$1 kilograms\"", "^\"Dr.\" \"Doctor\""), file());
        a.onClickMoveDown(null);
        assertEquals("^\"Dr.\" \"Doctor\"", file().get(0));
    }

    @Test
    public void testViewAppliesTheRuleAndSpeechSpeaksIt() {
        EditSpeechActivity a = open();
        ((EditText) a.findViewById(R.id.editText)).setText("Dr. Who lifts 80kg <b>daily</b> &lt;ok&gt;");
        // Row 2 is the regex rule; the preview applies only the selected rule, which is why "Dr."
        // stays unchanged in the result.
        select(a, 2);
        // The first call hides the input and shows the replaced text; the second call restores the
        // input.
        a.onClickTestView(null);
        assertEquals(View.GONE, a.findViewById(R.id.editText).getVisibility());
        assertEquals("Dr. Who lifts 80 kilograms <b>daily</b> &lt;ok&gt;", text(a, R.id.editTextRepl));
        a.onClickTestView(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.editText).getVisibility());

        a.findViewById(R.id.speak_test_button).performClick();
        // Speaking may be deferred until the engine reports it has started.
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // If nothing has been spoken yet, the pending init is completed by hand with SUCCESS so
        // the queued text is sent.
        if (shadowOf(tts).getLastSpokenText() == null)
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text is the replaced text with tags removed and entities decoded, so
        // "&lt;ok&gt;" is spoken as "<ok>".
        assertEquals("Dr. Who lifts 80 kilograms daily <ok>", shadowOf(tts).getLastSpokenText());
        a.findViewById(R.id.speak_repl_button).performClick();
        // The replacement button speaks the replacement field as typed, "$1" included.
        assertEquals("$1 kilograms", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void exportCopiesEveryRuleFileToThePickedFolder() throws Exception {
        // Export writes outside the config directory and is given storage permission here.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A second language file shows that export copies every rule file, not only the open
        // language's.
        Files.write(new File(configDir, "replace-deu.txt").toPath(), "\"Str.\" \"Strasse\"\n".getBytes(StandardCharsets.UTF_8));
        EditSpeechActivity a = open();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.export_speech));
        // The menu item opens GenericFileDialog in directory-only mode to choose the target.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(GenericFileDialog.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("MUST_SELECT_DIR", false));

        File target = Files.createTempDirectory("export").toFile();
        // Returning a RESULT_PATH starts the copy in the background; drainBackgroundTasks waits
        // for it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", target.getPath()));
        ServiceClient.drainBackgroundTasks();
        assertTrue(new File(target, "replace-eng.txt").exists() && new File(target, "replace-deu.txt").exists());
        // The summary message names each copied file.
        String summary = shadowOf(app).getNextStartedActivity().getStringExtra("msg");
        assertTrue(summary, summary.contains("replace-eng.txt") && summary.contains("replace-deu.txt"));

        // A config directory that does not exist leaves nothing to export; exportSpeech is called
        // directly with the target path.
        EditSpeechActivity missing = Robolectric.buildActivity(EditSpeechActivity.class,
                intent(new File(configDir, "gone").getPath())).setup().get();
        missing.exportSpeech(target.getPath());
        assertEquals(a.getString(R.string.hts_nothing_export), shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
    }

    @Test
    public void importAfterConfirmationReloadsTheRules() throws Exception {
        File source = Files.createTempDirectory("import").toFile();
        Files.write(new File(source, "replace-eng.txt").toPath(), "\"km\" \"kilometers\"\n".getBytes(StandardCharsets.UTF_8));
        EditSpeechActivity a = open();
        // Importing first shows a confirmation that names the files found in the source folder.
        a.importSpeech(source.getPath());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("replace-eng.txt"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The copy and reload run in the background; afterwards the English file is replaced by
        // the imported one and the list shows its one rule.
        ServiceClient.drainBackgroundTasks();
        assertEquals(Arrays.asList("\"km\" \"kilometers\""), file());
        assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());

        // A folder with no rule files gets the nothing-to-import message and no dialog.
        a.importSpeech(Files.createTempDirectory("empty").toString());
        assertEquals(a.getString(R.string.hts_nothing_import), shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
    }

    @Test
    public void voicePickerChoiceLoadsThatLanguagesRules() throws Exception {
        // A German rule file and a German voice, so the picker can switch to that language.
        Files.write(new File(configDir, "replace-deu.txt").toPath(), "\"Str.\" \"Strasse\"\n".getBytes(StandardCharsets.UTF_8));
        ShadowTextToSpeech.addVoice(new Voice("de-de-voice", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        EditSpeechActivity a = open();
        a.findViewById(R.id.lang_button).performClick();
        Intent start = shadowOf(a).getNextStartedActivityForResult().intent;
        // The language button starts the picker, passing the current language code "eng".
        assertEquals("eng", start.getStringExtra("com.weldabex.TtsSetup.INIT_LANG"));

        // The picker is built from the same intent the editor sent.
        VoiceSelectorActivity picker = Robolectric.buildActivity(VoiceSelectorActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView voices = picker.findViewById(R.id.voice_list);
        // The voice list may be filled only after the engine's init callback; if it is still
        // empty, that init is completed with SUCCESS.
        if (voices.getAdapter() == null) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            voices = picker.findViewById(R.id.voice_list);
        }
        // Row 0 is the German voice added above, and the picker's result carries its locale and
        // name.
        voices.performItemClick(null, 0, 0);
        Intent choice = shadowOf(picker).getResultIntent();
        assertEquals("de_DE", choice.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC"));
        assertEquals("de-de-voice", choice.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME"));

        // Delivering the choice switches the screen to German and loads replace-deu.txt into the
        // editor, with no dialog shown.
        shadowOf(a).receiveResult(start, Activity.RESULT_OK, choice);
        assertEquals("Speech rules: German", a.getTitle().toString());
        assertEquals("Str.", text(a, R.id.editPattern));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
