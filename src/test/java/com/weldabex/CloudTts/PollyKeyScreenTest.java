/*
 * Robolectric tests for PollyApiKeyActivity, the screen that checks an access key and secret
 * against VoicesServer, picks a region and removes the key again. setUp clears the static caches
 * in CloudTtsSettings, PollyConfig and PollyTts through reflection, registers one valid key/secret
 * pair and binds ChromeSyncService on a temporary folder, so the saved voice list ends up in that
 * folder's .config directory. The helper save() fills and submits the form, and waitFor() pumps
 * the main looper until the background check ends. pref() then reads what the screen stored in the
 * CloudTtsPrefs file.
 */
package com.weldabex.CloudTts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldabex.avarSync.DriveTestSupport;
import com.weldabex.avarSync.chrome.ChromeSyncService;

import app.taskutil.ResourceIds;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.VoicesServer;
import taskutil.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PollyKeyScreenTest {
    /**
     * The only access key registered with VoicesServer, paired with the secret "secret"; any other
     * key or secret is expected to be rejected.
     */
    private static final String KEY = "AKIAGOODKEY000000001";
    private Application app;
    /**
     * The .config directory that the bound service uses, where a successful save must write
     * CloudVoices.txt.
     */
    private File configDir;

    @Before
    public void setUp() throws Exception {
        // Installs Play services but adds no Google account; device() also resets the static state
        // of the Drive classes and starts the StubServer.
        app = DriveTestSupport.device(true, false);
        // The key caches live for the process; each test starts from a new app.
        set(CloudTtsSettings.class, "prefs", null);
        set(PollyConfig.class, "apiKey", "");
        set(PollyConfig.class, "region", "");
        // Cleared so that changeRegionSavesItAndReloadsVoices can wait for the list to become
        // non-null again after the reload.
        PollyConfig.voices = null;
        PollyTts.reset();
        // Registers the key and secret that the check accepts in this test.
        VoicesServer.pollyKeys.put(KEY, "secret");
        // The reader app binds the Drive service, which initialises StateManager on its folder.
        File folder = Files.createTempDirectory("avar").toFile();
        // The test later looks for CloudVoices.txt in this .config subfolder of the folder passed
        // as DEFAULT_PATH.
        configDir = new File(folder, ".config");
        configDir.mkdirs();
        Intent bind = new Intent(app, ChromeSyncService.class).putExtra("AVAR_VERSION", 1625000000)
                .putExtra("DEFAULT_PATH", folder.getPath());
        // onBind is called directly on the created service; this has to happen before any test
        // saves, or no config directory is set up for the voice file.
        Robolectric.buildService(ChromeSyncService.class, bind).create().get().onBind(bind);
    }

    /**
     * Writes a static field by reflection; the null target works only for static fields, and a
     * misspelt name throws NoSuchFieldException and fails setUp.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), and idles the main looper each round so
     * callbacks posted from background work run. It does not fail on timeout; the caller's
     * assertions report that. If the condition already holds, the loop body never runs and only
     * the final idle happens.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh, fully set-up screen, fills both fields and calls the save handler directly
     * with a null view instead of clicking a button.
     */
    private PollyApiKeyActivity save(String key, String secret) throws Exception {
        PollyApiKeyActivity screen = Robolectric.buildActivity(PollyApiKeyActivity.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.apiKey)).setText(key);
        ((EditText) screen.findViewById(ViewIds.secretKey)).setText(secret);
        screen.onClickSaveKey(null);
        // Assumes the handler has made the progress view visible before it returns; otherwise this
        // wait ends at the first check.
        waitFor(() -> screen.findViewById(ViewIds.progress).getVisibility() != View.VISIBLE);
        return screen;
    }

    private String pref(String key) {
        // Returns null when the key was never stored or has been removed, which the rejection and
        // removal tests rely on.
        return app.getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void regionSpinnerSelectsSavedRegionAndTakesPageNames() throws Exception {
        // Saved before the activity is built, so the spinner starts at this region.
        PollyConfig.saveRegion("eu-west-1");
        PollyApiKeyActivity screen = Robolectric.buildActivity(PollyApiKeyActivity.class).setup().get();
        Spinner spinner = screen.findViewById(ViewIds.regionSpinner);
        assertTrue(spinner.getCount() > 2);
        // The selected position is read once; the wait below is for the label at that position to
        // change, not for the selection to move.
        int selected = spinner.getSelectedItemPosition();
        // The label at the saved region's position becomes its display name only after the screen
        // has loaded the names, so this polls instead of asserting at once.
        waitFor(() -> "Europe (Ireland)".equals(spinner.getItemAtPosition(selected)));
        assertEquals("Europe (Ireland)", spinner.getItemAtPosition(selected));
        assertTrue(screen.regionNames.contains("US East (N. Virginia)"));
    }

    @Test
    public void saveDescribesVoicesAndAppliesTheConfig() throws Exception {
        // Uses the registered pair, so the check succeeds and the voices are fetched.
        PollyApiKeyActivity screen = save(KEY, "secret");
        assertEquals(app.getString(ResourceIds.keyAccepted),
                ((TextView) screen.findViewById(ViewIds.keyStatus)).getText().toString());
        assertEquals(KEY, pref("POLLY_TTS_API_KEY"));
        List<String> names = new ArrayList<>();
        // Each entry is cast to Voice2 and shown as "locale name"; the expected order lists each
        // voice's neural variant right before its plain one, for example "en-US Joanna neural"
        // then "en-US Joanna".
        for (Object v : PollyConfig.voices)
            names.add(((Voice2) v).getLocale() + " " + ((Voice2) v).getName());
        assertEquals(Arrays.asList("en-US Joanna neural", "en-US Joanna", "en-US Matthew neural", "en-US Matthew",
                "ara Zeina", "en-GB Arthur"), names);
        assertTrue(new File(configDir, "CloudVoices.txt").exists());
    }

    @Test
    public void wrongKeyClearsCredentials() throws Exception {
        // Two failing pairs: an unknown key with the right secret, and the right key with a wrong
        // secret; both must end the same way.
        for (String[] wrong : new String[][] {{"AKIAWRONGKEY00000001", "secret"}, {KEY, "wrong secret"}}) {
            PollyApiKeyActivity screen = save(wrong[0], wrong[1]);
            assertEquals(View.VISIBLE, screen.findViewById(ViewIds.enterKey).getVisibility());
            // The error text arrives as the "msg" extra of a started activity;
            // getNextStartedActivity consumes it, so each pass reads its own message.
            assertEquals("Wrong key or network error", shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
            // A rejected save must leave neither the key nor the secret stored, even though the
            // key in the second pass is otherwise valid.
            assertNull(pref("POLLY_TTS_API_KEY"));
            assertNull(pref("POLLY_SECRET_KEY"));
        }
    }

    @Test
    public void changeRegionSavesItAndReloadsVoices() throws Exception {
        // Stored credentials before the screen opens, so it starts in the "key present" state with
        // us-east-1 selected.
        PollyConfig.saveCredentials(KEY, "us-east-1", "secret");
        PollyApiKeyActivity screen = Robolectric.buildActivity(PollyApiKeyActivity.class).setup().get();
        Spinner spinner = screen.findViewById(ViewIds.regionSpinner);
        View change = screen.findViewById(ViewIds.changeRegion);
        // The change button stays hidden while the spinner still shows the saved region.
        assertEquals(View.GONE, change.getVisibility());
        int eu = -1;
        // regions holds Region objects in spinner order; the index is found by region name. It
        // stays -1 if eu-west-1 is missing.
        for (int i = 0; i < screen.regions.size(); i++)
            if (((com.amazonaws.regions.Region) screen.regions.get(i)).getName().equals("eu-west-1"))
                eu = i;
        spinner.setSelection(eu);
        // Idling lets the spinner's selection listener run, which reveals the change button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, change.getVisibility());
        // Clicking stores the region and hides the button again.
        screen.onClickChangeReg(change);
        assertEquals(View.GONE, change.getVisibility());
        assertEquals("eu-west-1", pref("POLLY_REGION"));
        // Voices are reloaded in the background for the new region.
        waitFor(() -> PollyConfig.voices != null);
        assertNotNull(PollyConfig.voices);
        // The Polly client behind the current PollyTts instance must now point at the eu-west-1
        // endpoint, not the one for us-east-1.
        assertEquals("https://polly.eu-west-1.amazonaws.com",
                PollyTts.getEngine(PollyTts.getInstance()).pollyClient.getEndpoint());
    }

    @Test
    public void removeClearsCredentialsAndCloses() throws Exception {
        PollyConfig.saveCredentials(KEY, "us-east-1", "secret");
        ActivityController<PollyApiKeyActivity> c = Robolectric.buildActivity(PollyApiKeyActivity.class).setup();
        PollyApiKeyActivity screen = c.get();
        // The remove button is shown only because credentials were stored before the screen
        // opened.
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.removeKey).getVisibility());
        screen.onClickOk(null);
        assertNull(pref("POLLY_TTS_API_KEY"));
        // The confirmation text is delivered through the "msg" extra of a started activity, like
        // the error in wrongKeyClearsCredentials.
        assertEquals(app.getString(ResourceIds.keyRemoved), shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
        // The finishing check comes after a pause and resume cycle, not right after the click.
        c.pause().resume();
        assertTrue(screen.isFinishing());
    }
}
