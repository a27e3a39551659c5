/*
 * Binds to another app's service through an Android Messenger and sends it numbered messages,
 * binding lazily on first use. Callers share one lazily created instance. runWhenBound runs an
 * action at once when a service Messenger is held. Otherwise it stores the action as the single
 * pending action and starts a bind, and onServiceConnected runs and clears that action once the
 * binder arrives. requestAction and sendAccountName wrap their sends in such actions.
 * checkAvarVersion compares the installed package's version code with a minimum and shows a
 * message screen when it falls short.
 */
package daldaria;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import com.weldabex.avarSync.R;
import com.weldabex.avarSync.SyncApp;
import com.weldabex.avarSync.chrome.GoogleDriveSupport;
import com.weldabex.utillib.MsgActivity;

import java.util.concurrent.atomic.AtomicInteger;

import app.taskutil.AppLog;

public class AvarConnector {
    private static AvarConnector instance = null;
    /**
     * Callbacks keyed by request id, read by ReplyHandler on the main thread; ids of zero or below
     * are never looked up.
     */
    private static final SparseArray pendingCallbacks = new SparseArray();
    /**
     * Wraps the main-looper ReplyHandler so replies from the service can be received.
     */
    private final Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Set in onServiceConnected and cleared on disconnect; isBound treats non-null as bound.
     */
    private Messenger serviceMessenger = null;
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Holds one action only: a second runWhenBound call before the connection arrives replaces the
     * first.
     */
    private Runnable pendingAction = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLog.debug("onServiceConnected() in AvarConnector");
            AvarConnector.this.serviceMessenger = new Messenger(iBinder);
            // Taking and clearing the action before running it means it runs at most once, even if
            // the service reconnects later.
            if (AvarConnector.this.pendingAction != null) {
                Runnable r = AvarConnector.this.pendingAction;
                AvarConnector.this.pendingAction = null;
                r.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the Messenger cleared, isBound turns false and the next runWhenBound starts a
            // new bind.
            AvarConnector.this.serviceMessenger = null;
        }
    };

    private AvarConnector() {
    }

    /**
     * A version code of 0 (package not found) selects avar_not_inst, while something like
     * 1600000000 selects avar_old; both log and return false.
     */
    public static boolean checkAvarVersion() {
        int verCode = AvarConnector.getInstalledVersion();
        if (verCode >= 1625000000) {
            return true;
        }
        AppLog.error("@Voice version is too old, found: ", verCode, " need: ", 1625000000);
        MsgActivity.Builder builder = new MsgActivity.Builder();
        // The only button carries the platform cancel label and just closes the message screen.
        builder.setMessageRes(verCode > 0 ? R.string.avar_old : R.string.avar_not_inst).setPositiveRes(android.R.string.cancel, new MsgActivity.ClickAction(){

            @Override
            public void perform(MsgActivity msgActivity) {
                msgActivity.finish();
            }
        });
        builder.show();
        return false;
    }

    /**
     * Skips binding when a Messenger is already held. Flags 0 omit BIND_AUTO_CREATE, so the bind
     * does not create the service itself.
     */
    private void bindService2() {
        if (this.serviceMessenger == null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakService"));
            // Identifies the calling package to the service.
            serviceIntent.putExtra("bindingApp", "com.weldabex.avarSync");
            boolean bindResult = SyncApp.getContext().bindService(serviceIntent, this.serviceConnection, 0);
            AppLog.debug("bindService(), result=", bindResult);
        }
    }

    /**
     * Returns the package's versionCode, or 0 when the package is not installed.
     */
    public static int getInstalledVersion() {
        int verCode = 0;
        try {
            PackageInfo pInfo = SyncApp.getContext().getPackageManager().getPackageInfo("com.weldabex.avar", 0);
            verCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ignored) {}
        return verCode;
    }

    public static AvarConnector getInstance() {
        if (instance == null) {
            instance = new AvarConnector();
        }
        return instance;
    }

    /**
     * Sends message code 2023 with msgArg as arg1 once bound; if unbound, the send waits as the
     * pending action.
     */
    public static void requestAction(final int msgArg) {
        final AvarConnector cn = AvarConnector.getInstance();
        cn.runWhenBound(new Runnable() {

            @Override
            public void run() {
                cn.sendMessage(2023, msgArg);
            }
        });
    }

    /**
     * Sends code 2025 with the account name under "accountName"; a null name sends nothing, and
     * send failures are logged rather than thrown.
     */
    public static void sendAccountName() {
        final AvarConnector cn = AvarConnector.getInstance();
        cn.runWhenBound(new Runnable() {

            @Override
            public void run() {
                try {
                    String accountName = GoogleDriveSupport.getAccountName();
                    if (accountName != null) {
                        Message msg = Message.obtain(null, 2025, 0, 0);
                        Bundle b = new Bundle();
                        b.putString("accountName", accountName);
                        msg.setData(b);
                        cn.serviceMessenger.send(msg);
                    }
                }
                catch (Exception e) {
                    AppLog.error("Exception in sendMsg(): ", e);
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * When bound, a null r is ignored; when unbound, r, even null, replaces any earlier pending
     * action before binding starts.
     */
    public void runWhenBound(Runnable r) {
        if (this.isBound()) {
            if (r != null) {
                r.run();
            }
        } else {
            this.pendingAction = r;
            this.bindService2();
        }
    }

    public boolean isBound() {
        return this.serviceMessenger != null;
    }

    /**
     * Expects a bound Messenger: with none, the send throws and the catch only logs it.
     */
    public void sendMessage(int msgWhat, int msgArg1) {
        try {
            Message msg = Message.obtain(null, msgWhat, msgArg1, 0);
            this.serviceMessenger.send(msg);
        }
        catch (Exception e) {
            AppLog.error("Exception in sendMsg(): ", e);
            e.printStackTrace();
        }
    }

    /**
     * Built on the main looper, so reply callbacks run on the main thread.
     */
    static class ReplyHandler
    extends Handler {
        ReplyHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The request id travels in arg2.
            int reqId = msg.arg2;
            if (reqId > 0) {
                Runnable callback = (Runnable) pendingCallbacks.get(reqId);
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

}
