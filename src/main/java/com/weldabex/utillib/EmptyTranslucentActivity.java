/*
 * Blank activity that applies the saved locale and lifecycle hooks, then closes itself on resume
 * unless a pending runnable is set.
 */
package com.weldabex.utillib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.taskutil.LayoutIds;
import app.taskutil.LocaleHelper;

import app.lifecycle.ActivityHooks;

public class EmptyTranslucentActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
        ActivityHooks.attach(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.emptyActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause means a set runnable is used only for the resume that directly
        // follows.
        pendingResume = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The runnable runs 200 ms later on this thread's looper, and the activity stays open.
        if (pendingResume != null)
            new Handler().postDelayed(pendingResume, 200);
        else
            finish();
    }

    private static Runnable pendingResume = null;

}
