package com.weldabex.TtsSetup;

import android.content.Context;
import android.util.Log;

import com.weldabex.utillib.MsgActivity;

/**
 * Messages and error log of the speech setup screens. A message box is the app's message dialog,
 * so it stays up when the screen that shows it closes.
 */
public abstract class TtsLog {
    public static void msgBox(Context context, String msg) {
        MsgActivity.showMessage(context, msg);
    }

    public static void msgBox(Context context, int msgResId) {
        msgBox(context, context.getString(msgResId));
    }

    public static void err(String msg) {
        Log.e("TtsSetup", msg);
    }
}
