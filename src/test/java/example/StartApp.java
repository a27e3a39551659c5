/*
 * Starts the app under Robolectric and prints what happens, asserting nothing. It prints the
 * launcher activity and the visible text of its view tree, then the Drive connection's result,
 * then ChromeSyncService's replies to messages 2001 and 2005. The Play services package, the
 * Google account and the seeded server are set up before connectThen, and the service is bound
 * only after that.
 */
package example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldabex.avarSync.chrome.ChromeSyncService;
import com.weldabex.avarSync.chrome.GoogleDriveSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.DriveServer;
import stubserver.StubServer;

/**
 * The host's part of a start (README): Robolectric creates the application, this launches the
 * launcher activity that the manifest names and prints what the screen shows; then, with Play
 * services, a device account and the Drive stand-in present, prints the Drive connection's result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity answering MAIN/LAUNCHER for this package; an empty list would
        // throw here.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        System.out.println("launcher activity " + launcher);
        // The launcher's class is set on the intent explicitly, so the built activity receives the
        // intent a launcher would send.
        Activity screen = Robolectric.buildActivity(activityClass(launcher), main.setClassName(app, launcher)).setup().get();
        print(screen.getWindow().getDecorView(), "");

        // The device's part: Play services, a Google account, and Drive (the stand-in server).
        PackageInfo gms = new PackageInfo();
        // Installing a package under this name makes GoogleApiAvailability report SUCCESS, since
        // that class only looks the package up.
        gms.packageName = "com.google.android.gms";
        Shadows.shadowOf(app.getPackageManager()).installPackage(gms);
        // GoogleAuthUtil hands a token only to a com.google account on the device whose name
        // equals the one passed to setAccountName below.
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        try {
            // Any failure to start the server is rethrown unchecked, so the run stops there.
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A book in Drive's @Voice folder.
        String atVoice = DriveServer.INSTANCE.add("@Voice", DriveServer.FOLDER, null, null, 1000).meta.get("id").getAsString();
        DriveServer.INSTANCE.add("book.txt", "text/plain", atVoice, "Once upon a time".getBytes(), 2000);
        GoogleDriveSupport.setAccountName("reader@example.com");
        GoogleDriveSupport drive = GoogleDriveSupport.getInstance();
        // getSyncFolder is called only when getError is null.
        drive.connectThen(() -> System.out.println("Drive connection: "
                + (drive.getError() == null ? "connected, sync folder " + drive.getSyncFolder().getTitle() : drive.getError())));

        // The reader app's part: a bind to the Drive service and the messages 2001 (connect) and
        // 2005 (list files).
        Intent bind = new Intent(app, ChromeSyncService.class).putExtra("AVAR_VERSION", 1625000000)
                .putExtra("DEFAULT_PATH", app.getFilesDir().getPath());
        // onBind's binder is wrapped in a Messenger so messages can be sent as a bound client
        // would. The bind intent carries the reader version and the default path.
        Messenger service = new Messenger(Robolectric.buildService(ChromeSyncService.class, bind).create().get().onBind(bind));
        List<Message> replies = new ArrayList<>();
        // Each reply is copied with Message.obtain because the looper recycles the original after
        // handleMessage returns.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        Bundle list = new Bundle();
        // The same Bundle, with lastDownloadedTime 0, goes with both messages.
        list.putLong("lastDownloadedTime", 0);
        for (int what : new int[] {2001, 2005}) {
            Message m = Message.obtain(null, what);
            m.replyTo = replyTo;
            m.setData(list);
            // The list is cleared per message, so the wait below stops at this message's first
            // reply.
            replies.clear();
            try {
                service.send(m);
                // Polls up to 500 rounds, roughly 5 seconds. Each round idles the main looper so
                // queued replies are handled, then sleeps 10 ms.
                for (int i = 0; i < 500 && replies.isEmpty(); i++) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            for (Message r : replies)
                System.out.println("reply " + r.what + " arg1=" + r.arg1
                        + (r.what == 2005 ? " filesList=" + r.getData().getStringArrayList("filesList") : ""));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth-first and prints every TextView that is itself VISIBLE, buttons
     * included. A parent's visibility isn't checked. The indent is passed on unchanged, so all
     * lines share one level.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
