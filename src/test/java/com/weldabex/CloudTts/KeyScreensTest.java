/*
 * Robolectric tests for the two cloud voice key screens, GogleApiKeyActivity and
 * ZureApiKeyActivity. setUp resets the key state and starts StubServer with GOOD registered as
 * accepted. Each test fills the screen's fields and calls a click handler directly, then waits in
 * waitForCheck for the key check. It then reads the status text, view visibility, the message
 * activity started on the application, and the values saved in the CloudTtsPrefs file. A key is
 * saved only after a successful check, and Ok on a screen that opened with a saved key removes
 * that key.
 */
package com.weldabex.CloudTts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.taskutil.ResourceIds;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.VoicesServer;
import taskutil.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class KeyScreensTest {
    /**
     * Registered with the voices server in setUp, so the check accepts it.
     */
    private static final String GOOD = "AIzaGoodKey-0123456789abcdef";
    /**
     * Never registered, so the server refuses it; the rejection test expects a 403 in the message.
     */
    private static final String BAD = "AIzaWrongKey-0123456789abcdef";
    /**
     * Typed into the azureRegion field and expected back unchanged under AZURE_TOKEN_ENDPOINT.
     */
    private static final String ENDPOINT = "https://westus.api.cognitive.microsoft.com/sts/v1.0/issueToken";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The key caches live for the process; each test starts from a new app.
        set(CloudTtsSettings.class, "prefs", null);
        set(GoogleApiKeys.class, "apiKey", "");
        AzurePrefs.clearPrefs();
        StubServer.start();
        // GOOD is added to both accepted-key lists, so one value passes on either screen.
        VoicesServer.googleKeys.add(GOOD);
        VoicesServer.azureKeys.add(GOOD);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms each time (about 10 s in total), while progress is
     * visible. It idles the main looper each round so the check's posted callbacks run, and idles
     * once more at the end to deliver the last of them.
     */
    private static void waitForCheck(Activity screen) throws Exception {
        for (int i = 0; i < 1000 && screen.findViewById(ViewIds.progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status(Activity screen) {
        return ((TextView) screen.findViewById(ViewIds.keyStatus)).getText().toString();
    }

    /**
     * Reads the preferences file directly, so the assertion sees what was persisted rather than
     * anything held in memory.
     */
    private String cloudPref(String key) {
        return app.getSharedPreferences("CloudTtsPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void googleKeyAcceptedIsSaved() throws Exception {
        GogleApiKeyActivity screen = Robolectric.buildActivity(GogleApiKeyActivity.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.apiKey)).setText(GOOD);
        // Handlers are called with a null view; the tests never build a click.
        screen.onClickSaveKey(null);
        waitForCheck(screen);
        assertEquals(app.getString(ResourceIds.keyAccepted), status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.keyOk).getVisibility());
        assertEquals(GOOD, cloudPref("GOOGLE_TTS_API_KEY"));
    }

    @Test
    public void googleKeyRejectedShowsEntryAndError() throws Exception {
        GogleApiKeyActivity screen = Robolectric.buildActivity(GogleApiKeyActivity.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.apiKey)).setText(BAD);
        screen.onClickSaveKey(null);
        waitForCheck(screen);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.enterKey).getVisibility());
        // Errors are shown by starting the message activity with the text in the "msg" extra; the
        // test checks the fixed opening words and the 403 status.
        String msg = shadowOf(app).getNextStartedActivity().getStringExtra("msg");
        assertTrue(msg, msg.startsWith("Connection problem or invalid key.") && msg.contains("403"));
        // A rejected key leaves the preference unset.
        assertNull(cloudPref("GOOGLE_TTS_API_KEY"));
    }

    @Test
    public void googleSavedKeyCanBeRemoved() throws Exception {
        // Saving before setup makes the screen open in its saved state: keySaved status, removeKey
        // shown, key entry hidden.
        GoogleApiKeys.saveApiKey(GOOD);
        ActivityController<GogleApiKeyActivity> c = Robolectric.buildActivity(GogleApiKeyActivity.class).setup();
        GogleApiKeyActivity screen = c.get();
        assertEquals(app.getString(ResourceIds.keySaved), status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.removeKey).getVisibility());
        assertEquals(View.GONE, screen.findViewById(ViewIds.enterKey).getVisibility());

        // On a screen that opened with a saved key, Ok removes the key and reports keyRemoved
        // through the message activity.
        screen.onClickOk(null);
        assertNull(cloudPref("GOOGLE_TTS_API_KEY"));
        assertEquals(app.getString(ResourceIds.keyRemoved), shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
        // The screen is only required to be finishing after a pause and resume cycle.
        c.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keyInfoOpensBrowserAndCancelCloses() {
        GogleApiKeyActivity screen = Robolectric.buildActivity(GogleApiKeyActivity.class).setup().get();
        screen.onClickKeyInfo(null);
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Only the https scheme of the opened address is checked.
        assertTrue(browse.getDataString().startsWith("https://"));
        screen.onClickCancel(null);
        assertTrue(screen.isFinishing());
    }

    /**
     * Fills the key and azureRegion fields, taps save and waits for the check to end before
     * returning the screen.
     */
    private ZureApiKeyActivity azure(String key, String endpoint) throws Exception {
        ZureApiKeyActivity screen = Robolectric.buildActivity(ZureApiKeyActivity.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.apiKey)).setText(key);
        ((EditText) screen.findViewById(ViewIds.azureRegion)).setText(endpoint);
        screen.onClickSaveKey(null);
        waitForCheck(screen);
        return screen;
    }

    @Test
    public void azureKeyAndEndpointAccepted() throws Exception {
        ZureApiKeyActivity screen = azure(GOOD, ENDPOINT);
        assertEquals(app.getString(ResourceIds.keyAccepted), status(screen));
        assertEquals(GOOD, cloudPref("AZURE_TTS_API_KEY"));
        assertEquals(ENDPOINT, cloudPref("AZURE_TOKEN_ENDPOINT"));
        // One entry per voice, and one more per secondary locale.
        assertEquals(5, AzurePrefs.getVoices().size());
        // Entry 3 is expected to carry the locale fr-FR.
        assertEquals("fr-FR", ((Voice2) AzurePrefs.getVoices().get(3)).getLocale());
    }

    @Test
    public void azureRejectedKeyOrEndpointClearsBoth() throws Exception {
        // Two failing cases: a refused key with a working endpoint, and a good key with an
        // endpoint that cannot be reached. Each must clear both saved values.
        for (String[] pair : new String[][] {{BAD, ENDPOINT}, {GOOD, "https://nowhere"}}) {
            ZureApiKeyActivity screen = azure(pair[0], pair[1]);
            assertEquals(View.VISIBLE, screen.findViewById(ViewIds.enterKey).getVisibility());
            assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("msg").startsWith("Connection problem"));
            assertNull(cloudPref("AZURE_TTS_API_KEY"));
            assertNull(cloudPref("AZURE_TOKEN_ENDPOINT"));
        }
    }

    @Test
    public void azureSavedKeyCanBeRemoved() throws Exception {
        // Stores key and endpoint together so the screen opens in its saved state.
        AzurePrefs.saveCredentials(GOOD, ENDPOINT);
        ActivityController<ZureApiKeyActivity> c = Robolectric.buildActivity(ZureApiKeyActivity.class).setup();
        ZureApiKeyActivity screen = c.get();
        assertEquals(app.getString(ResourceIds.keySaved), status(screen));
        screen.onClickOk(null);
        assertNull(cloudPref("AZURE_TTS_API_KEY"));
        assertEquals(app.getString(ResourceIds.keyRemoved), shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
        c.pause().resume();
        assertTrue(screen.isFinishing());
    }
}
