/*
 * Checks that BackgroundTask's progress dialog never appears once a task has ended. One task is
 * cancelled straight after it starts on the main thread. Another is started from a worker thread
 * and completes. After the main looper runs two more seconds, no dialog has been shown for either.
 */
package app.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.weldabex.avarSync.ServiceClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * A one-element array so the anonymous callback can store its result in a field that stays
     * final.
     */
    private final Object[] result = {null};

    private BackgroundTask build(Activity activity) {
        return new BackgroundTask.Builder().setShowDialog(true).setTitle("Working").build(activity,
                new BackgroundTask.TaskCallback<Integer>() {
                    @Override
                    public Integer compute() {
                        return 7;
                    }

                    @Override
                    public void onResult(Integer res) {
                        result[0] = res;
                    }
                });
    }

    @Test
    public void delayedDialogNeverShowsAfterTheTaskEnds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BackgroundTask cancelled = build(activity);
        cancelled.executeSafely();
        cancelled.cancel(false);
        ServiceClient.drainBackgroundTasks();

        BackgroundTask onWorker = build(activity);
        // executeSafely runs off the main thread here; result is only asserted after the main
        // looper idles, so onResult is delivered through that looper.
        Thread worker = new Thread(onWorker::executeSafely);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, result[0]);

        // Moves main-looper time ahead two seconds so any delayed dialog post would have fired by
        // now; none of them may show a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
