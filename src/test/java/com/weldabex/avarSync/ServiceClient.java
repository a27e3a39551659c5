package com.weldabex.avarSync;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowEnvironment;

/** The reader app's side of a bound service: sends messages with replyTo and waits for replies. */
public final class ServiceClient {
    public final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });
    private final Messenger service;

    public ServiceClient(IBinder binder) {
        service = new Messenger(binder);
    }

    /** Sends what (with arg1 and data) and returns the first reply of replyWhat, or null. */
    public Message send(int what, int arg1, Bundle data, int replyWhat) throws Exception {
        replies.clear();
        Message m = Message.obtain(null, what, arg1, 0);
        m.replyTo = replyTo;
        if (data != null)
            m.setData(data);
        // The device's shared storage, which Robolectric forgets when it makes a context's dirs.
        ShadowEnvironment.addExternalDir("storage");
        service.send(m);
        return await(replyWhat);
    }

    /** Sends what with data and returns at once, before the service has handled it. */
    public void post(int what, Bundle data) throws Exception {
        Message m = Message.obtain(null, what);
        m.replyTo = replyTo;
        if (data != null)
            m.setData(data);
        service.send(m);
    }

    /** Waits until the tasks queued on AsyncTask's serial executor are done, so none outlives its test. */
    public static void drainBackgroundTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        for (int i = 0; i < 3000 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (done.getCount() > 0)
            throw new AssertionError("background tasks still running after 30 s");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a reply of that kind arrives (10 s at most). */
    public Message await(int what) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message r : replies)
                if (r.what == what)
                    return r;
            Thread.sleep(10);
        }
        return null;
    }
}
