/*
 * Robolectric tests that drive ChromeSyncService through its Messenger binder against the stub
 * DriveServer. bind passes a fresh temp directory as DEFAULT_PATH and wraps the binder in a
 * ServiceClient. atVoiceFolder creates a root "@Voice" folder and voiceFile adds files under it,
 * with url properties. Each test then checks the replies, the Drive entries and the local files;
 * after each test the AsyncTask serial executor is drained.
 */
package com.weldabex.avarSync.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldabex.avarSync.DriveTestSupport;
import com.weldabex.avarSync.ServiceClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class ChromeSyncServiceTest {
    @After
    public void drain() throws Exception {
        ServiceClient.drainBackgroundTasks();
    }

    private ServiceClient client;
    private ChromeSyncService service;
    private Intent intent;
    private Application app;
    private File defaultPath;
    private DriveServer.Entry atVoice;

    private void bind(boolean account, int avarVersion) throws Exception {
        app = DriveTestSupport.device(true, account);
        if (account)
            GoogleDriveSupport.setAccountName(DriveTestSupport.ACCOUNT);
        // A new directory for each test, so local files such as GDrive or b.txt never carry over.
        defaultPath = Files.createTempDirectory("avar").toFile();
        intent = new Intent(app, ChromeSyncService.class)
                .putExtra("AVAR_VERSION", avarVersion).putExtra("DEFAULT_PATH", defaultPath.getPath());
        service = Robolectric.buildService(ChromeSyncService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        client = binder == null ? null : new ServiceClient(binder);
    }

    private Message send(int what, Bundle data, int replyWhat) throws Exception {
        return client.send(what, 0, data, replyWhat);
    }

    /**
     * Needs atVoiceFolder to have run, since the parent id is read from atVoice. The urls become
     * properties url0, url1 and so on, in order.
     */
    private DriveServer.Entry voiceFile(String title, String mime, String content, long modified, String... urls) {
        DriveServer.Entry e = DriveServer.INSTANCE.add(title, mime, atVoice.meta.get("id").getAsString(),
                content.getBytes(StandardCharsets.UTF_8), modified);
        JsonArray props = new JsonArray();
        for (int i = 0; i < urls.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("key", "url" + i);
            p.addProperty("value", urls[i]);
            props.add(p);
        }
        e.meta.add("properties", props);
        return e;
    }

    private static Bundle downloadAsk(String fileId, String title, String mimeType) {
        Bundle ask = new Bundle();
        ask.putString("fileId", fileId);
        ask.putString("title", title);
        ask.putString("mimeType", mimeType);
        return ask;
    }

    private void atVoiceFolder() {
        // Null parent makes it a root entry.
        atVoice = DriveServer.INSTANCE.add("@Voice", DriveServer.FOLDER, null, null, 1000);
    }

    @Test
    public void connectRepliesConnected() throws Exception {
        bind(true, 1625000000);
        assertEquals(1, send(2001, null, 2001).arg1);
    }

    @Test
    public void connectWithoutAccountAsksForOne() throws Exception {
        bind(false, 1625000000);
        assertEquals(0, send(2001, null, 2001).arg1);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(com.weldabex.avarSync.InvisibleActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(2, ask.getIntExtra("runOp", 0));
    }

    @Test
    public void listGivesNewerFilesOldestFirst() throws Exception {
        bind(true, 1625000000);
        atVoiceFolder();
        voiceFile("old.txt", "text/plain", "old", 1_000_000L);
        DriveServer.Entry b = voiceFile("b.html", "text/html", "bb", 3_000_000L, "https://exa", "mple.org/b");
        DriveServer.Entry a = voiceFile("a.txt", "text/plain", "a", 2_000_000L, "ftp://x");
        DriveServer.INSTANCE.add("sub", DriveServer.FOLDER, atVoice.meta.get("id").getAsString(), null, 4_000_000L);
        send(2001, null, 2001);
        Bundle ask = new Bundle();
        // Only entries modified after 1_500_000 are wanted, which leaves out old.txt at 1_000_000.
        ask.putLong("lastDownloadedTime", 1_500_000L);
        ArrayList<String> list = send(2005, ask, 2005).getData().getStringArrayList("filesList");
        // Sorted by modified time: a (2_000_000) before b (3_000_000). The sub folder is not
        // listed. b's two url parts are joined into one URL, a's ftp url shows as null, and the
        // third field matches each file's url count.
        assertEquals(Arrays.asList(
                a.meta.get("id").getAsString() + "|text/plain|1|2000000|null|a.txt",
                b.meta.get("id").getAsString() + "|text/html|2|3000000|https://example.org/b|b.html"), list);

        // The reader app unbinds after the list is made but before it is handed over.
        client.post(2005, ask);
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch listed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(listed::countDown);
        assertTrue(listed.await(30, TimeUnit.SECONDS));
        service.onUnbind(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Even with nobody left to hand the list to, the wake lock has been released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void listWithoutAtVoiceFolderRecordsTheError() throws Exception {
        bind(true, 1625000000);
        send(2001, null, 2001);
        Bundle ask = new Bundle();
        ask.putLong("lastDownloadedTime", 0);
        // Without @Voice, the reply is the 2101 kind with arg1 0 and the chrome_info text, the
        // sync manager keeps a FileNotFoundException, and no list reply is sent.
        Message finished = send(2005, ask, 2101);
        assertEquals(0, finished.arg1);
        assertEquals(app.getString(com.weldabex.avarSync.R.string.chrome_info), finished.getData().getString("ERR_TEXT"));
        assertTrue(ChromeSyncService.getSyncManager().getError() instanceof java.io.FileNotFoundException);
        assertTrue(client.replies.stream().noneMatch(r -> r.what == 2005));
    }

    @Test
    public void downloadHandsOverAContentUriAndReceiptDeletesIt() throws Exception {
        bind(true, 1625000000);
        atVoiceFolder();
        DriveServer.Entry f = voiceFile("book.txt", "text/plain", "Once upon a time", 2_000_000L);
        DriveServer.Entry doc = voiceFile("Doc", "application/vnd.google-apps.document", "<p>doc</p>", 2_000_000L);
        send(2001, null, 2001);
        Bundle ask = downloadAsk(f.meta.get("id").getAsString(), "book.txt", "text/plain");
        // 16 is the length in bytes of "Once upon a time".
        ask.putLong("knownSize", 16);
        Message reply = send(2004, ask, 2004);
        // The 2004 reply carries the content URI; a separate 2103 message follows.
        assertNotNull(client.await(2103));
        Uri uri = Uri.parse(reply.getData().getString("uriStr"));
        assertEquals("content", uri.getScheme());
        assertEquals("com.weldabex.avarSync.folder.fileprovider", uri.getAuthority());
        File local = new File(app.getExternalFilesDir(null), "book.txt");
        assertEquals("Once upon a time", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(defaultPath, "GDrive").isDirectory());

        // A Google Docs entry is saved under the title given in the request, Doc.html, with the
        // stub's content.
        send(2004, downloadAsk(doc.meta.get("id").getAsString(), "Doc.html", "application/vnd.google-apps.document"), 2004);
        assertEquals("<p>doc</p>", new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "Doc.html").toPath()), StandardCharsets.UTF_8));

        Bundle got = new Bundle();
        got.putString("uriStr", uri.toString());
        // Posted without waiting, but the send after it is queued behind it, so the receipt is
        // handled first and local is deleted by the time the error arrives.
        client.post(2006, got);
        // An unknown file id fails with the 2101 kind, arg1 0 and an ERR_TEXT starting with the
        // gdrive_err string.
        Message failed = send(2004, downloadAsk("missing", "gone.txt", "text/plain"), 2101);
        assertEquals(0, failed.arg1);
        assertTrue(failed.getData().getString("ERR_TEXT").startsWith(app.getString(com.weldabex.avarSync.R.string.gdrive_err)));
        assertFalse(local.exists());
    }

    @Test
    public void trashAndCancel() throws Exception {
        bind(true, 1625000000);
        atVoiceFolder();
        DriveServer.Entry a = voiceFile("a.txt", "text/plain", "a", 2_000_000L);
        DriveServer.Entry b = voiceFile("b.txt", "text/plain", "b", 2_000_000L);
        send(2001, null, 2001);
        Bundle trash = new Bundle();
        // Only a's id is listed, so b must stay untrashed.
        trash.putStringArrayList("fileIdsToTrash", new ArrayList<>(Arrays.asList(a.meta.get("id").getAsString())));
        assertNotNull(send(2007, trash, 2104));
        assertTrue(a.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());
        assertFalse(b.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());

        File localCopy = new File(defaultPath, "b.txt");
        Files.write(localCopy.toPath(), new byte[] {1});
        Bundle both = new Bundle();
        // fName and fileId together delete the local copy and trash the Drive file.
        both.putString("fName", localCopy.getPath());
        both.putString("fileId", b.meta.get("id").getAsString());
        assertNotNull(send(2009, both, 2009));
        assertFalse(localCopy.exists());
        assertTrue(b.meta.getAsJsonObject("labels").get("trashed").getAsBoolean());

        assertNotNull(send(2003, null, 2105));

        // A cancel that comes while a download runs stops it: no file is handed over.
        DriveServer.Entry big = voiceFile("big.txt", "text/plain", new String(new char[1 << 20]).replace('\0', 'x'), 2_000_000L);
        client.post(2004, downloadAsk(big.meta.get("id").getAsString(), "big.txt", "text/plain"));
        assertNotNull(send(2003, null, 2105));
        // Lets the stopped download finish its background work, so that a late 2004 reply would
        // show up before the check.
        ServiceClient.drainBackgroundTasks();
        assertTrue(client.replies.stream().noneMatch(r -> r.what == 2004));
    }

    @Test
    public void olderReaderGetsNoBinder() throws Exception {
        bind(true, 1600000000);
        assertNull(client);
    }
}
