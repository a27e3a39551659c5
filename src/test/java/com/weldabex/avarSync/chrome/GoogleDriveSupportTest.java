/*
 * Robolectric tests of GoogleDriveSupport's connection path against the in-process DriveServer.
 * They cover a successful connect that finds the .sync folder and a README, the error each failed
 * connect leaves in getError, and the query escaping that lets a folder with an awkward name be
 * found again. Each test prepares the device through DriveTestSupport.device, sets the account
 * name where one is needed, runs its work inside connectThen, and reads getError afterwards.
 */
package com.weldabex.avarSync.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.api.services.drive.model.File;
import com.weldabex.avarSync.DriveTestSupport;

import app.taskutil.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSupportTest {
    @Test
    public void connectWithSavedAccountReachesDrive() throws Exception {
        DriveTestSupport.device(true, true);
        GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        GoogleDriveSupport gds = GoogleDriveSupport.getInstance();
        // A one-element array lets the lambda hand the folder back. The asserts after connectThen
        // rely on the callback having run before connectThen returns.
        final File[] folder = {null};
        gds.connectThen(() -> folder[0] = gds.getSyncFolder());
        assertNull(gds.getError());
        assertNotNull(folder[0]);
        DriveServer.Entry sync = DriveServer.INSTANCE.get(folder[0].getId());
        assertEquals(".sync", sync.meta.get("title").getAsString());
        boolean readMe = false;
        // The README's id isn't known, so the loop ORs the check over every server entry. Some
        // entry must be titled READ_ME.txt and hold more than 100 bytes.
        for (DriveServer.Entry e : DriveServer.INSTANCE.all())
            readMe |= e.meta.get("title").getAsString().equals("READ_ME.txt") && e.content.length > 100;
        assertTrue(readMe);
    }

    @Test
    public void connectReportsMissingAccountPlayServicesAndNetwork() throws Exception {
        Application app = DriveTestSupport.device(false, false);
        GoogleDriveSupport gds = GoogleDriveSupport.getInstance();
        // Counts callbacks across all three phases. The first failure runs none, the
        // NoAccountException connect still runs it once, and both later connects run it, ending at
        // 3.
        int[] runs = {0};
        gds.connectThen(() -> runs[0]++);
        assertTrue(gds.getError() instanceof GoogleDriveSupport.AuthNeededException);
        assertEquals(0, runs[0]);

        DriveTestSupport.device(true, false);
        gds = GoogleDriveSupport.getInstance();
        gds.connectThen(() -> runs[0]++);
        assertTrue(gds.getError() instanceof GoogleDriveSupport.NoAccountException);
        assertEquals(1, runs[0]);
        // A connect without an account must leave no account name saved under gDriveAccName in the
        // default preferences.
        assertNull(AppContext.getDefaultPrefs().getString("gDriveAccName", null));

        DriveTestSupport.device(true, true);
        GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        gds = GoogleDriveSupport.getInstance();
        gds.connectThen(() -> runs[0]++);
        assertNull(gds.getError());
        // Clearing the active network of the same Application makes the next connect fail with
        // NetworkErrorException. The callback still runs, which takes runs to 3.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        gds.connectThen(() -> runs[0]++);
        assertTrue(gds.getError() instanceof NetworkErrorException);
        assertEquals(3, runs[0]);
    }

    @Test
    public void quotesAndBackslashesInNamesAreEscapedInQueries() throws Exception {
        DriveTestSupport.device(true, true);
        GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        GoogleDriveSupport gds = GoogleDriveSupport.getInstance();
        // The name holds an apostrophe and a backslash, the characters a Drive q string literal
        // needs escaped. The second getOrCreateFolder2 call must find the first folder rather than
        // make another, so equal ids show the query matched.
        String name = "Bob's \\ books";
        File[] made = new File[2];
        gds.connectThen(() -> {
            made[0] = gds.getOrCreateFolder2(name, null);
            made[1] = gds.getOrCreateFolder2(name, null);
        });
        assertNotNull(made[0]);
        assertEquals(made[0].getId(), made[1].getId());
        assertEquals(name, DriveServer.INSTANCE.get(made[0].getId()).meta.get("title").getAsString());
    }
}
