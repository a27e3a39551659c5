/*
 * A Builder or one of the static create methods links a TaskCallback to a new task and may
 * schedule a progress dialog. executeSafely then starts the work. compute() runs in runBackground
 * on an executor thread, or directly on the caller when the caller is off the main thread. The
 * result reaches onPostExecute, or onCancelled after a cancel. Both remove any pending dialog
 * runnable, dismiss a shown dialog, hand the result to onResult once and drop the callback. The
 * handler, showRunnable and progressDialog fields are shared between the builder's runnable and
 * these two end methods, so the end methods must run on the main thread.
 */
package app.taskutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/*
Runs a TaskCallback off the main thread, optionally showing a progress dialog
on the given Activity while it works.
 */
public class BackgroundTask extends AsyncTask {
    /**
     * Weak, so the task does not keep the Context alive. onPostExecute clears it.
     */
    private final WeakReference contextRef;
    private ProgressDialog progressDialog = null;
    private String threadName;
    /**
     * Set by Builder.build and nulled after the first result delivery, so onResult fires at most
     * once per task.
     */
    private TaskCallback callback = null;
    private Runnable showRunnable = null;
    /**
     * Only set when a non-cancelable dialog is delayed. It is the main-looper handler that holds
     * showRunnable until it runs or is removed.
     */
    private Handler handler = null;

    /**
     * Work unit supplied by the caller: compute() produces the value, and onResult receives it on
     * the main thread once the task ends or is cancelled.
     */
    public static abstract class TaskCallback<T> {
        /**
         * Back-link filled in by Builder.build, so getTask() returns null before the callback is
         * passed to a builder.
         */
        BackgroundTask task;

        public TaskCallback() {
            this.task = null;
        }

        public BackgroundTask getTask() {
            return task;
        }

        public abstract T compute();

        public void onResult(T res) {}

        /**
         * Default reaction to a cancelable dialog being dismissed by the user. cancel(false) does
         * not interrupt compute(). AsyncTask then routes the finished result to onCancelled
         * instead of onPostExecute.
         */
        public void onCancel(DialogInterface dialog) {getTask().cancel(false);}

        public void onButtonClick(DialogInterface dialog, int which) {}
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // executeSafely passes a Void[] of its varargs, even an empty one, so this cast holds on
        // that path.
        return runBackground((Void[]) objects);
    }

    protected Object runBackground(Void... params) {
        // The thread name always gets a "BgTask_" prefix. With the builder's default name the
        // thread is called "BgTask_BgTask".
        Thread.currentThread().setName("BgTask_" + threadName);

        Object res = callback.compute();

        // Posts an empty runnable to the current thread's looper, if it has one
        if (Looper.myLooper() != null) {
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        return res;
    }


    /**
     * On the main thread the task runs on the serial executor, one after another. Elsewhere
     * compute() blocks the caller and onPostExecute, with onResult, is posted to the main thread.
     * With no callback, nothing happens off the main thread.
     */
    public AsyncTask executeSafely(Void... params) {
        // Compares the main looper with the caller's looper. A plain background thread has none,
        // so it takes the else branch.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            // We made this task within the main thread.
            executeOnExecutor(SERIAL_EXECUTOR, params);
        } else {
            // Not on the main thread: compute right here, deliver the result on the main thread
            if (callback != null) {
                Object res = callback.compute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Also drops or dismisses the scheduled dialog, as after an executor run.
                        BackgroundTask.this.onPostExecute(res);
                    }
                });
            }
        }
        // Returns the same task on both paths. On the inline path AsyncTask's own state is never
        // advanced.
        return this;
    }

    @Override
    protected void onCancelled(Object res) {
        // Calls the no-argument AsyncTask hook. The result is still passed on below, so a
        // cancelled task's onResult gets whatever compute() returned.
        super.onCancelled();

        // Stops a delayed dialog from appearing after the task is over. Example: a non-cancelable
        // task that is cancelled after 300 ms never shows its 1000 ms dialog.
        if (handler != null && showRunnable != null) {
            handler.removeCallbacks(showRunnable);
            showRunnable = null;
        }
        if (progressDialog != null)
            try {progressDialog.dismiss();} catch (Exception ignored) {}

        if (callback != null) {
            callback.onResult(res);
            callback = null;
        }
        progressDialog = null;
    }

    @Override
    protected void onPostExecute(Object res) {
        // Same reasoning as in onCancelled: a task finishing in under a second removes the pending
        // runnable, so no dialog flashes up.
        if (handler != null && showRunnable != null) {
            handler.removeCallbacks(showRunnable);
            showRunnable = null;
        }

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even if dismiss threw, so a later call does not touch the dialog again.
        progressDialog = null;

        if (callback != null) {
            callback.onResult(res);
            callback = null;
        }

        contextRef.clear();
    }

    /**
     * Private: tasks come only from Builder.build, which also wires the callback and dialog.
     */
    private BackgroundTask(String name, Context c) {
        this.contextRef = new WeakReference(c);
        this.threadName = name;
    }

    public static class Builder {
        private boolean showDialog = false;
        private String threadName = "BgTask";
        private boolean cancelable = false;
        private String title = null;
        private String message = null;
        private int progressMax = 0;
        private String positiveText = null;
        private String negativeText = null;
        private String neutralText = null;
        private boolean interactive = true;

        public Builder() { }

        /**
         * Picks the task's context and, when a dialog is requested, prepares it. A dialog needs an
         * Activity. Any other context, or null, turns showDialog off. This also mutates the
         * builder, so reusing it keeps the dialog off. The context kept by the task is the
         * caller's only when showDialog was requested and the context was non-null. Otherwise it
         * is AppContext.getAppContext2().
         */
        public BackgroundTask build(final Context context, final TaskCallback callback) {
            final Activity activity = (context instanceof  Activity) ? (Activity)context : null;
            final Context c = showDialog && context != null ? context :  AppContext.getAppContext2();
            if (activity == null) showDialog = false;
            final BackgroundTask task = new BackgroundTask(threadName, c);

            if (callback != null) {
                task.callback = callback;
                callback.task = task;
            }

            if (showDialog) {
                // Builds and shows the dialog on whatever thread runs it. It first unschedules
                // itself, so a second run from the handler cannot happen after a direct run.
                task.showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (task.handler != null && task.showRunnable != null)
                            task.handler.removeCallbacks(task.showRunnable);
                        task.showRunnable = null;
                        // Checked before building, and again before show(), since the Activity may
                        // be gone by the time the delayed post fires.
                        if (AppContext.isActivityAlive(activity)) {
                            final ProgressDialog dialog = new ProgressDialog(activity);
                            dialog.setTitle(title == null ? "" : title);
                            dialog.setMessage(message == null ? "" : message);
                            dialog.setCancelable(cancelable);
                            if (cancelable){
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface di) {
                                        // Forwards the user's dismissal to the callback. By
                                        // default that cancels the task.
                                        callback.onCancel(di);
                                    }
                                });
                            }

                            // A positive maximum switches to a horizontal determinate bar. Zero,
                            // the default used by every factory except createWithOptions, keeps
                            // the spinner.
                            if (progressMax > 0) {
                                dialog.setIndeterminate(false);
                                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            }

                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface di) {
                                    // The bar range is 0..progressMax and both progress values
                                    // start at 0 each time the dialog is shown.
                                    if (progressMax > 0) {
                                        dialog.setMax(progressMax);
                                        dialog.setProgress(0);
                                        dialog.setSecondaryProgress(0);
                                    }

                                    // In the non-interactive case the click listeners are attached
                                    // to the button views after show. This replaces the dialog's
                                    // own handling, so clicks reach onButtonClick without the
                                    // dialog closing itself.
                                    if (!interactive) {
                                        View v = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        if (v != null) v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                callback.onButtonClick(dialog, AlertDialog.BUTTON_POSITIVE);
                                            }
                                        });
                                        v = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                        if (v != null) v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                callback.onButtonClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                                            }
                                        });

                                        v = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                        if (v != null) v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                callback.onButtonClick(dialog, AlertDialog.BUTTON_NEUTRAL);
                                            }
                                        });
                                    }
                                }
                            });

                            if (positiveText != null) dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText,
                                    interactive ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    callback.onButtonClick(dialogInterface, i);
                                }
                            } : null);
                            if (negativeText != null) dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText,
                                    interactive ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    callback.onButtonClick(dialogInterface, i);
                                }
                            } : null);
                            if (neutralText != null) dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText,
                                    interactive ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    callback.onButtonClick(dialogInterface, i);
                                }
                            } : null);

                            // The progress dialog is recorded only once it is actually shown, so
                            // the end methods dismiss only a dialog that appeared.
                            if (AppContext.isActivityAlive(activity)) {
                                dialog.show();
                                task.progressDialog = dialog;
                                task.progressDialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    }
                };

                // A cancelable dialog is shown at once, on the calling thread, because the user
                // may need it to cancel. A non-cancelable one waits 1000 ms on the main looper, so
                // short tasks finish without ever showing it.
                if (cancelable) {
                    task.showRunnable.run();
                } else {
                    task.handler = new Handler(Looper.getMainLooper());
                    task.handler.postDelayed(task.showRunnable, 1000);
                }
            }

            return task;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        public Builder setProgressMax(int progressMax) {
            this.progressMax = progressMax;
            return this;
        }
        public Builder setThreadName(String name) {
            this.threadName = name;
            return this;
        }
        public Builder setShowDialog(boolean show) {
            this.showDialog = show;
            return this;
        }


    }

    /**
     * Plain task without a dialog: it goes through createFull and createWithOptions with
     * progressMax 0.
     */
    public static BackgroundTask create(String tname, Context activity, TaskCallback cb) {
        return createFull(tname, activity, false, null, null, cb, false );
    }

    /**
     * Sets every builder option except the button texts and the interactive flag, which keep their
     * defaults of no buttons and interactive.
     */
    public static BackgroundTask createWithOptions(String tname, Context activity,
                                         boolean showDialog, String title, String msg, int progressMax,
                                         TaskCallback cb, boolean cancelable) {
        return new BackgroundTask.Builder().setThreadName(tname).setShowDialog(showDialog)
                .setTitle(title).setMessage(msg).setProgressMax(progressMax).setCancelable(cancelable)
                .build(activity, cb);
    }

    public static BackgroundTask createFull(String tname, Context activity, boolean showDialog,
                                                     String title, String msg, TaskCallback cb,
                                                     boolean cancelable ) {
        return createWithOptions(tname, activity, showDialog, title, msg, 0, cb, cancelable);
    }

    /**
     * Uses the name "BgTask" and AppContext.getAppContext2(). That context is normally not an
     * Activity, and showDialog is false anyway, so no dialog is ever shown.
     */
    public static BackgroundTask createDefault(TaskCallback cb) {
        return createWithOptions("BgTask", AppContext.getAppContext2(), false, null, null, 0, cb, false);
    }

}
