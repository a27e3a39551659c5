/*
 * Tests AvarConnector.checkAvarVersion against the installed reader app's version. 1625000000
 * passes and starts nothing. A missing app, or version 1624999999, fails and starts a message
 * screen whose msg extra is avar_not_inst or avar_old.
 */
package daldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.weldabex.avarSync.DriveTestSupport;
import com.weldabex.avarSync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvarConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the msg extra of the next activity the application started; if none was started, the
     * null intent makes this throw.
     */
    private String shownMessage() {
        Intent shown = shadowOf(app).getNextStartedActivity();
        return shown.getStringExtra("msg");
    }

    @Test
    public void readerCheckAcceptsNewEnoughVersion() {
        DriveTestSupport.installReader(app, 1625000000);
        assertTrue(AvarConnector.checkAvarVersion());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void readerCheckTellsMissingFromTooOld() {
        // Nothing is installed in this test, so the reader app is absent.
        assertFalse(AvarConnector.checkAvarVersion());
        assertEquals(app.getString(R.string.avar_not_inst), shownMessage());

        DriveTestSupport.installReader(app, 1624999999);
        assertFalse(AvarConnector.checkAvarVersion());
        assertEquals(app.getString(R.string.avar_old), shownMessage());
    }
}
