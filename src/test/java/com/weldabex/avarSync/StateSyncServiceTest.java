/*
 * Robolectric tests that drive StateSyncService only through the messages its binder accepts, then
 * check the replies, the stub DriveServer's files and the upload cache. Each test first calls
 * bind, which sets up a device through DriveTestSupport, empties the upload cache, creates the
 * service and wraps its binder in a ServiceClient. syncFile seeds files as another device would
 * have left them in the .sync folder, and networkReturns plays the network coming back and then
 * waits for the service's upload to finish. The @After hook drains AsyncTask's serial executor so
 * that no upload started by one test runs into the next.
 */
package com.weldabex.avarSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldabex.avarSync.chrome.GoogleDriveSupport;

import app.taskutil.AppContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class StateSyncServiceTest {
    @After
    public void drain() throws Exception {
        ServiceClient.drainBackgroundTasks();
    }

    /**
     * Read once when the class loads, so STATE and the expected mod_time property agree.
     * uploadStateSavesItInTheSyncFolder checks that mod_time equals Long.toHexString(NOW).
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Eleven pipe-separated fields. stateWithTooFewFieldsIsIgnored shows that a ten-field string
     * gets no reply and is neither cached nor uploaded.
     */
    private static final String STATE = "book1|dev1|" + NOW + "|a|b|c|d|e|f|g|h";
    private Application app;
    private ServiceController<StateSyncService> controller;
    private ServiceClient client;
    private IBinder binder;

    /**
     * With account false no account name is set, so the service replies arg1 0 to 2001. An
     * AVAR_VERSION of 1600000000 makes onBind return null, which leaves client null.
     */
    private void bind(boolean account, int avarVersion) throws Exception {
        app = DriveTestSupport.device(true, account);
        if (account)
            GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        // The upload cache is set once per process; Robolectric drops each test's files dir.
        StateSyncService.Companion.getCacheDir().mkdirs();
        // Removes files that earlier tests left in the cache, so that counts such as list().length
        // start at zero.
        for (File f : StateSyncService.Companion.getCacheDir().listFiles())
            f.delete();
        Intent intent = new Intent(app, StateSyncService.class).putExtra("AVAR_VERSION", avarVersion);
        controller = Robolectric.buildService(StateSyncService.class, intent).create();
        // Calls onBind directly instead of binding through the framework; a null binder becomes a
        // null client, which the older-reader test asserts.
        binder = controller.get().onBind(intent);
        client = binder == null ? null : new ServiceClient(binder);
    }

    /**
     * Takes alternating key and value pairs: data("syncStr", STATE) holds one string. An odd count
     * makes kv[i + 1] throw on the last key.
     */
    private static Bundle data(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        return b;
    }

    /**
     * Returns the first entry in DriveServer.all() order whose title matches and whose
     * labels.trashed is false, or null. Trashed copies are therefore invisible to the assertions.
     */
    private static DriveServer.Entry find(String title) {
        for (DriveServer.Entry e : DriveServer.INSTANCE.all())
            if (e.meta.get("title").getAsString().equals(title) && !e.meta.getAsJsonObject("labels").get("trashed").getAsBoolean())
                return e;
        return null;
    }

    /**
     * Scans the entry's properties array for the key and returns its value, or null when no
     * property has that key.
     */
    private static String property(DriveServer.Entry e, String key) {
        for (com.google.gson.JsonElement p : e.meta.getAsJsonArray("properties"))
            if (p.getAsJsonObject().get("key").getAsString().equals(key))
                return p.getAsJsonObject().get("value").getAsString();
        return null;
    }

    /** A sync file of another device, as that device would have written it. */
    private static DriveServer.Entry syncFile(String title, String content, long modified, String modTimeHex) {
        // The .sync folder must already exist, so the service has to have connected first; tests
        // that haven't connected yet call connectThen(getSyncFolder) before seeding.
        DriveServer.Entry sync = find(".sync");
        DriveServer.Entry e = DriveServer.INSTANCE.add(title, "text/plain", sync.meta.get("id").getAsString(),
                content.getBytes(StandardCharsets.UTF_8), modified);
        // With null the file gets no mod_time property at all, as in the bare file of the
        // daily-clean test, which is trashed.
        if (modTimeHex != null) {
            JsonArray props = new JsonArray();
            JsonObject p = new JsonObject();
            p.addProperty("key", "mod_time");
            p.addProperty("value", modTimeHex);
            props.add(p);
            e.meta.add("properties", props);
        }
        return e;
    }

    /** The network comes back: the service uploads its cache; waits until the upload is done. */
    private void networkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls the callback the service registered as if Android had reported the active network,
        // which starts the upload of the cache.
        StateSyncService.Companion.getNetworkCallback().onAvailable(cm.getActiveNetwork());
        // Polls up to 500 times at 10 ms, about 5 s, while the latest wake lock is held. It does
        // not fail on timeout; the assertions that follow show whether the upload finished.
        for (int i = 0; i < 500 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle delivers whatever the service posted to the main looper as the wake lock was
        // released.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectRepliesWithTheAccount() throws Exception {
        bind(true, 1625000000);
        Message reply = client.send(2001, 0, null, 2001);
        assertEquals(1, reply.arg1);
        assertEquals(DriveTestSupport.ACCOUNT, reply.getData().getString("accountName"));
    }

    @Test
    public void cancelledAccountPickerReportsCanceled() throws Exception {
        bind(true, 1625000000);
        client.send(2001, 0, null, 2001);
        // Grants the permission and clears the saved account name, then opens the picker activity
        // with runOp 2 and feeds it a cancelled result for request code 750. The 2105 reply
        // reaches the client registered by the earlier send.
        shadowOf(app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        AppContext.getDefaultPrefs().edit().remove("gDriveAccName").apply();
        InvisibleActivity picker = Robolectric.buildActivity(InvisibleActivity.class, new Intent().putExtra("runOp", 2)).setup().get();
        picker.onActivityResult(750, android.app.Activity.RESULT_CANCELED, null);
        assertNotNull(client.await(2105));
    }

    @Test
    public void connectErrorAsksForTheAccount() throws Exception {
        bind(false, 1625000000);
        assertEquals(0, client.send(2001, 0, null, 2001).arg1);
        // The service asks for an account by starting an activity with runOp 2, the same op the
        // picker test uses.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("runOp", 0));
    }

    @Test
    public void uploadStateSavesItInTheSyncFolder() throws Exception {
        bind(true, 1625000000);
        client.send(2001, 0, null, 2001);
        // When connected the reply's arg1 is 2;
        // unreachableDriveCachesTheStateUntilTheNetworkReturns gets 1 when the service is not
        // connected yet.
        assertEquals(2, client.send(2020, 0, data("syncStr", STATE), 2020).arg1);
        // The title is built from the first two fields plus ".state", so "book1|dev1|…" becomes
        // book1.dev1.state. The description holds the whole string, mod_time is the third field in
        // hex and dev_id is the second field.
        DriveServer.Entry state = find("book1.dev1.state");
        assertEquals(STATE, state.meta.get("description").getAsString());
        assertEquals(Long.toHexString(NOW), property(state, "mod_time"));
        assertEquals("dev1", property(state, "dev_id"));
        assertNotNull(find("READ_ME.txt"));
        assertEquals(find(".sync").meta.get("id").getAsString(),
                state.meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString());

        // The reader app is gone by the time the upload ends: its messenger throws.
        Message gone = Message.obtain(null, 2020);
        gone.setData(data("syncStr", "book2|dev1|" + NOW + "|a|b|c|d|e|f|g|h"));
        // A binder whose transact always throws DeadObjectException, so any reply to this message
        // fails. Its other methods return null. The message is sent outside client, so
        // client.replies stays untouched.
        gone.replyTo = new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("transact"))
                        throw new DeadObjectException();
                    return null;
                }));
        new Messenger(binder).send(gone);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the background upload before looking for book2, which must land even though
        // its reply could not be delivered.
        ServiceClient.drainBackgroundTasks();
        assertNotNull(find("book2.dev1.state"));
    }

    @Test
    public void stateWithTooFewFieldsIsIgnored() throws Exception {
        bind(true, 1625000000);
        client.send(2001, 0, null, 2001);
        // No reply of kind 2020 ever comes, so send waits its full 10 s before returning null.
        assertNull(client.send(2020, 0, data("syncStr", "book1|dev1|1000|a|b|c|d|e|f|g"), 2020));
        assertEquals(0, StateSyncService.Companion.getCacheDir().list().length);
        assertNull(find("book1.dev1.state"));
    }

    @Test
    public void unreachableDriveCachesTheStateUntilTheNetworkReturns() throws Exception {
        bind(true, 1625000000);
        // Not connected yet: Drive can't be reached, so the state goes to the upload cache.
        assertEquals(1, client.send(2020, 0, data("syncStr", STATE), 2020).arg1);
        File cached = new File(StateSyncService.Companion.getCacheDir(), "book1.state");
        assertTrue(cached.exists());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        // A newer state of this book on Drive wins over the cached one, which is dropped.
        String other = "book2|dev1|1000|a|b|c|d|e|f|g|h";
        // Third field 1000 makes this state older than the Drive copy seeded below.
        client.send(2020, 0, data("syncStr", other), 2020);
        GoogleDriveSupport.getInstance().connectThen(() -> GoogleDriveSupport.getInstance().getSyncFolder());
        // Its mod_time is the current time in hex, far above 1000, so on upload the Drive copy is
        // kept and the cached one is dropped.
        DriveServer.Entry newer = syncFile("book2.dev1.state", "", 5000, Long.toHexString(System.currentTimeMillis()));
        newer.meta.addProperty("description", "newer");

        networkReturns();
        // Both cached states are gone: book1 was uploaded and book2 was discarded, as the two
        // descriptions show.
        assertEquals(0, StateSyncService.Companion.getCacheDir().list().length);
        assertEquals(STATE, find("book1.dev1.state").meta.get("description").getAsString());
        assertEquals("newer", find("book2.dev1.state").meta.get("description").getAsString());
        // The upload showed its progress notification, and removed it when done.
        assertEquals(StateSyncService.NOTIFICATION_ID, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void syncDataGivesAnotherDevicesStateAndNewerBookmarks() throws Exception {
        bind(true, 1625000000);
        client.send(2001, 0, null, 2001);
        client.send(2020, 0, data("syncStr", STATE), 2020);
        // A state from dev2 for the same book, with its description set to that device's state
        // string.
        syncFile("book1.dev2.state", "", 3000, "bb8").meta.addProperty("description", "book1|dev2|3000|state of dev2");
        // Bookmarks modified at 4000, which is compared below with the reader's lastBmkSyncTime.
        syncFile("book1.dev2.bmk", "bookmarks of dev2", 4000, "fa0");
        File merge = new File(app.getFilesDir(), "merge.bmk");

        Bundle ask = data("fileHash", "book1", "mergeBmkUri", merge.getPath());
        ask.putLong("lastBmkSyncTime", 3500);
        // With lastBmkSyncTime 3500, before the bookmarks' 4000, arg1 is 3 and the reply carries
        // dev2's state plus a merge file written to mergeBmkUri.
        Message reply = client.send(2021, 0, ask, 2021);
        assertEquals(3, reply.arg1);
        assertEquals("book1|dev2|3000|state of dev2", reply.getData().getString("state"));
        assertEquals("merge.bmk", reply.getData().getString("mergeBmkFn"));
        assertEquals("bookmarks of dev2", new String(Files.readAllBytes(merge.toPath()), StandardCharsets.UTF_8));

        ask.putLong("lastBmkSyncTime", 4500);
        // At 4500 the bookmarks are not newer than the last sync, and arg1 drops to 1.
        assertEquals(1, client.send(2021, 0, ask, 2021).arg1);
        // fileHash "0" gets no reply, so this send waits the full 10 s.
        assertNull(client.send(2021, 0, data("fileHash", "0"), 2021));
    }

    @Test
    public void uploadBookmarksCopiesAndUploadsThem() throws Exception {
        bind(true, 1625000000);
        File bmk = new File(app.getFilesDir(), "book1.bmk");
        String modTime = Long.toHexString(System.currentTimeMillis());
        // The bookmark file's first line carries its mod time in hex as its fifth field; the
        // asserts below expect the same value as the mod_time property and as modifiedDate.
        Files.write(bmk.toPath(), ("book1|x|y|z|" + modTime + "\nmark").getBytes(StandardCharsets.UTF_8));
        // No reply has kind -1, so send blocks for 10 s and its result is ignored; then the loop
        // polls up to about 5 s for the upload.
        client.send(2024, 0, data("fname", "book1.bmk", "uriStr", bmk.getPath()), -1);
        for (int i = 0; i < 500 && find("book1.dev1.bmk") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        DriveServer.Entry up = find("book1.dev1.bmk");
        assertEquals("book1|x|y|z|" + modTime + "\nmark", new String(up.content, StandardCharsets.UTF_8));
        assertEquals(modTime, property(up, "mod_time"));
        assertEquals("dev1", property(up, "dev_id"));
        assertEquals(DriveServer.rfc3339(Long.parseLong(modTime, 16)), up.meta.get("modifiedDate").getAsString());
    }

    @Test
    public void enableAndDisableSync() throws Exception {
        bind(true, 1625000000);
        // arg1 1 turns sync on; the preference is set and the reply carries the account.
        Message reply = client.send(2022, 1, null, 2022);
        assertTrue(AppContext.getDefaultPrefs().getBoolean("syncEnabled", false));
        assertEquals(DriveTestSupport.ACCOUNT, reply.getData().getString("accountName"));

        client.send(2020, 0, data("syncStr", STATE), 2020);
        // Not connected, so the state waits in the cache as one file.
        assertEquals(1, StateSyncService.Companion.getCacheDir().list().length);
        // arg1 0 turns sync off: the preference becomes false, the cache is emptied and the
        // network callback is unregistered. Kind -1 makes send wait 10 s.
        client.send(2022, 0, null, -1);
        assertFalse(AppContext.getDefaultPrefs().getBoolean("syncEnabled", true));
        assertEquals(0, StateSyncService.Companion.getCacheDir().list().length);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void dailyRemoteCleanTrashesStaleSyncFiles() throws Exception {
        bind(true, 1625000000);
        long now = System.currentTimeMillis();
        client.send(2020, 0, data("syncStr", "book1|dev1|" + now + "|a|b|c|d|e|f|g|h"), 2020);
        GoogleDriveSupport.getInstance().connectThen(() -> GoogleDriveSupport.getInstance().getSyncFolder());
        // 31L keeps this in long arithmetic: 31 × 24 × 3600 × 1000 = 2,678,400,000, past
        // Integer.MAX_VALUE (2,147,483,647). The one-hour age below, 3,600,000, fits in an int.
        DriveServer.Entry stale = syncFile("old.dev2.state", "", 1000, Long.toHexString(now - 31L * 24 * 3600 * 1000));
        DriveServer.Entry bare = syncFile("bare.dev2.state", "", 1000, null);
        DriveServer.Entry fresh = syncFile("new.dev2.state", "", 1000, Long.toHexString(now - 3600 * 1000));
        networkReturns();
        assertTrue(stale.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());
        assertTrue(bare.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());
        assertFalse(fresh.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());
        assertNotNull(find("book1.dev1.state"));
        // The clean time is stored in preferences, and the second network return below is checked
        // against it.
        assertTrue(AppContext.getDefaultPrefs().getLong("mLastRemoteCleanTime", 0) >= now);

        // At most once a day: a stale file added now stays until tomorrow.
        DriveServer.Entry later = syncFile("later.dev2.state", "", 1000, null);
        // Written straight into the cache under fileHash.state, as the service itself caches
        // states, so that the next network return uploads it.
        Files.write(new File(StateSyncService.Companion.getCacheDir(), "book4.state").toPath(),
                ("book4|dev1|" + now + "|a|b|c|d|e|f|g|h").getBytes(StandardCharsets.UTF_8));
        networkReturns();
        assertNotNull(find("book4.dev1.state"));
        // The clean ran less than a day ago, so this file, though it has no mod_time, is not
        // trashed.
        assertFalse(later.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());
    }

    @Test
    public void olderReaderGetsNoBinderAndNotificationActionRemovesIt() throws Exception {
        bind(true, 1600000000);
        assertNull(client);

        StateSyncService service = controller.get();
        service.showNotification(40, "Uploading", true);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // notif-act 2 in a start command removes the foreground notification shown just before.
        service.onStartCommand(new Intent(app, StateSyncService.class).putExtra("notif-act", 2), 0, 1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
