package com.weldabex.avarSync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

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
