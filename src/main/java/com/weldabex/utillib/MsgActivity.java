/*
 * Shows a dialog-themed activity whose content comes entirely from Intent extras: a title, an
 * optional message, up to two numeric prompts, up to sixteen radio choices, an optional checkbox,
 * and positive, negative and "more" buttons. Callbacks cannot travel in an Intent, so Builder
 * stores them in a static Params table under an integer id and passes only that id as the
 * "MsgParamxIdx" extra. onCreate and onRestoreInstanceState look the id up to fetch the actions.
 * onStop removes the entry once the activity is finishing. A static ServiceConnection keeps a
 * Messenger and sends one queued what/arg1/arg2 message when the service connects.
 */
package com.weldabex.utillib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.taskutil.AppContext;
import app.taskutil.AppLog;
import appsupport.Layouts;
import app.taskutil.LocaleHelper;
import app.taskutil.StyleManager;
import appsupport.ViewIds;
import app.lifecycle.ActivityHooks;

/**
 * MsgActivity is a small dialog-style activity showing a message with optional value prompts,
 * choices and up to three buttons.
 */

public class MsgActivity extends Activity {
    /**
     * Interface for the perform call back.
     */
    public interface ClickAction {
        /**
         * Called on button clicks and other dialog events.
         *
         * @param m instance of MsgActivity
         */
        void perform(MsgActivity m);
    }// interface ClickAction

    /**
     * Shared by all instances; set lazily by getPrefs or in onCreate, and both use the same
     * "MsgActivity" file, so the two paths see the same values.
     */
    private static SharedPreferences prefs;
    private static Resources resources;
    /**
     * Holds the Messenger built from the bound service's binder, or null after
     * onServiceDisconnected.
     */
    private static Messenger serviceMessenger;
    /**
     * Together with msgArg1 and msgArg2, holds one queued message for the service; a value of 0
     * means nothing is queued.
     */
    private static int msgWhat;
    private static int msgArg1;
    private static int msgArg2;

    /**
     * Id of this dialog's entry in Builder's Params table; it is 0 when started without a Builder,
     * and -1 after onStop discards the entry.
     */
    private int paramIndex;
    private ClickAction positiveAction = null;
    private ClickAction negativeAction = null;
    private ClickAction moreAction = null;
    /**
     * Runs once, on the first onResume after the actions are loaded, and is then cleared.
     */
    private ClickAction pendingAction = null;
    /**
     * Runs in onStop only when the activity is finishing, after the checkbox state has been saved.
     */
    private ClickAction stopAction = null;

    /**
     * Preference key under which the checkbox state is stored; when it is null, the checkbox state
     * is never persisted.
     */
    private String dontShowOptName = null;
    /**
     * When true, each button click and each onStop that is not already finishing closes the
     * dialog; when false, the click actions must call finish themselves.
     */
    private boolean autoFinish = true;
    private int mode = 0;

    /**
     * These are the names of Intent extras, not preference keys.
     */
    private static String dontShowOptNameKey = "DontShowOptName";
    private static String checkBoxTextKey = "CheckBoxText";

    /**
     * get msgArg1.
     *
     * @return msgArg1
     */
    static int getMsgArg1() {
        return msgArg1;
    }

    /**
     * get msgArg2.
     *
     * @return msgArg2
     */
    static int getMsgArg2() {
        return msgArg2;
    }

    /**
     * get msgWhat.
     *
     * @return msgWhat
     */
    static int getMsgWhat() {
        return msgWhat;
    }

    /**
     * get serviceMessenger.
     *
     * @return serviceMessenger
     */
    static Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    /**
     * set msgArg1.
     *
     * @param i value to set msgArg1 with.
     */
    static void setMsgArg1(int i) {
        msgArg1 = i;
    }

    /**
     * set msgArg2.
     *
     * @param i value to set msgArg2 with.
     */
    static void setMsgArg2(int i) {
        msgArg2 = i;
    }

    /**
     * set msgWhat.
     *
     * @param i value to set msgWhat with.
     */
    static void setMsgWhat(int i) {
        msgWhat = i;
    }

    /**
     * set serviceMessenger.
     *
     * @param m value to set serviceMessenger with.
     */
    static void setServiceMessenger(Messenger m) {
        serviceMessenger = m;
    }


    /**
     * get the stored resources if set, else the app resources.
     *
     * @return stored or app resources.
     */
    public static Resources getAppResources() {
        // The field is a static override; if it is null, resources come from the application
        // context.
        if (resources != null) return resources;
        return AppContext.getAppContext2().getResources();
    }

    /**
     * The service binds with a message already queued in the static fields, and that message is
     * delivered on connect.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            setServiceMessenger(new Messenger(service));
            // Sends only when a message is queued, so a later reconnect with msgWhat 0 sends
            // nothing.
            if (getMsgWhat() != 0) {
                try {
                    getServiceMessenger().send(Message.obtain(null, getMsgWhat(), getMsgArg1(), getMsgArg2()));
                } catch (Exception e) {
                    AppLog.error("Exception sending message: " + e);
                    e.printStackTrace();
                } finally {
                    // Clearing happens in finally, so the queued message is dropped even when send
                    // throws and is never resent on a later connection.
                    setMsgArg2(0);
                    setMsgArg1(0);
                    setMsgWhat(0);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (getServiceMessenger() != null)
                setServiceMessenger(null);
        }
    };

    /**
     * Creates the preferences from the Application on first use, so Builder.show can read them
     * before any MsgActivity exists.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null)
            prefs = AppContext.getApplication().getSharedPreferences("MsgActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Writes the checkbox state only for dialogs that were given a preference key; it relies on
     * prefs, which onCreate has already set.
     */
    private void saveCheckBoxState() {
        if (dontShowOptName != null) {
            CheckBox chk = findViewById(ViewIds.dontShowCheck);

            prefs.edit().putBoolean(dontShowOptName, chk.isChecked()).apply();
        }
    }

    /**
     * Method to pop up the message/prompt dialog.
     *
     * @param context Application context - any context will do.
     * @param msgStrId string id in app resource files to display in the message/prompt dialog.
     */
    public static void showMessageRes(Context context, int msgStrId) {
        String msg = getAppResources().getString(msgStrId);
        showMessage(context, msg);
    }

    /**
     * Starts a plain message dialog with no Builder id, so getParams(0) finds no entry and every
     * button just closes the dialog.
     */
    public static void showMessage(Context context, String msg) {
        Intent intent = new Intent(context, MsgActivity.class);

        // NEW_TASK lets a non-Activity context start it; NO_HISTORY removes it from the stack once
        // the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.putExtra("msg", msg);

        context.startActivity(intent);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LocaleHelper before any resource lookup, so
        // getString in onCreate returns localized text.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
        ActivityHooks.attach(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each click handler follows the same order: save the checkbox, run the action, then close if
     * autoFinish is set. This lets the action read the saved preference.
     */
    public void onClickMore(View view) {
        saveCheckBoxState();
        if (moreAction != null)
            moreAction.perform(this);
        if (autoFinish)
            finish();
    }

    public void onClickNegative(View view) {
        saveCheckBoxState();
        if (negativeAction != null)
            negativeAction.perform(this);
        if (autoFinish)
            finish();
    }

    public void onClickPositive(View view) {
        saveCheckBoxState();
        if (positiveAction != null)
            positiveAction.perform(this);
        if (autoFinish)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to take effect; releases
        // above Lollipop get the DeviceDefault alert dialog themes, older ones the Holo dialog
        // themes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int theme;
            if (StyleManager.isNightMode())
                theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
            else
                theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            setTheme(theme);
        }
        else
            setTheme(StyleManager.isNightMode() ?
                  android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
        setContentView(Layouts.msgActivity);
        // Fills the shared prefs when this activity was started without getPrefs having run first.
        if (prefs == null) {
            prefs = getSharedPreferences("MsgActivity", Context.MODE_PRIVATE);
        }

        // first, hide all bars and radio buttons
        findViewById(ViewIds.negBtn).setVisibility(View.GONE);
        // Optional sections start hidden and are shown below only when their extras are present;
        // the positive button always stays visible.
        findViewById(ViewIds.choiceGroup).setVisibility(View.GONE);
        findViewById(ViewIds.valBar).setVisibility(View.GONE);
        findViewById(ViewIds.valBar2).setVisibility(View.GONE);
        findViewById(ViewIds.optionalBar).setVisibility(View.GONE);

        // now, find out what we do have to have in our dialog:
        // first, check if we have a custom msg title coming:
        int titleResId = getIntent().getIntExtra("titleResId", 0);
        // A valid "titleResId" takes precedence over the "title" string; if the id cannot be
        // resolved, the string extra is used instead.
        String title = null;
        if (titleResId != 0) {
            try {
                title = getString(titleResId);
            } catch (Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
        }
        if (title == null)
            title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        String msg = getIntent().getStringExtra("msg");
        if (msg == null)
            findViewById(ViewIds.msgText).setVisibility(View.GONE);
        else {
            // Text containing both "<" and ">" is parsed as HTML; on API levels above M, the flags
            // add line breaks after paragraphs and list items.
            if (msg.contains("<") && msg.contains(">")) {
                // try to display as HTML:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    ((TextView) findViewById(ViewIds.msgText)).setText(Html.fromHtml(msg,
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                else
                    ((TextView) findViewById(ViewIds.msgText)).setText(Html.fromHtml(msg));
            } else
                ((TextView) findViewById(ViewIds.msgText)).setText(msg);
        }

        String valPrompt = getIntent().getStringExtra("valPrompt");
        if (valPrompt != null) {
            findViewById(ViewIds.valBar).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ViewIds.valPromptText)).setText(valPrompt);
            // Worked example: "floatFmt" "+%.0f" with value 3.7 strips the "+", shows "4" and
            // allows unsigned digits only. "%.0f" allows a signed number. "%.1f" keeps the
            // layout's input type. With no format, "%.2f" shows "3.70".
            float valVal = getIntent().getFloatExtra("floatVal", 0);
            String valFmt = getIntent().getStringExtra("floatFmt");
            EditText et = findViewById(ViewIds.valEdit);
            if (valFmt == null) {
                et.setText(String.format(Locale.getDefault(), "%.2f", valVal));
            } else {
                boolean numOnly = false;
                if (valFmt.startsWith("+")) {
                    numOnly = true;
                    valFmt = valFmt.substring(1);
                }
                et.setText(String.format(Locale.getDefault(), valFmt, valVal));
                if (valFmt.endsWith(".0f")) {
                    if (numOnly)
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else
                        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        }

        // The second prompt repeats the same rules with the extras suffixed "2".
        valPrompt = getIntent().getStringExtra("valPrompt2");
        if (valPrompt != null) {
            findViewById(ViewIds.valBar2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ViewIds.valPromptText2)).setText(valPrompt);
            float valVal = getIntent().getFloatExtra("floatVal2", 0);
            String valFmt = getIntent().getStringExtra("floatFmt2");
            EditText et = findViewById(ViewIds.valEdit2);
            if (valFmt == null) {
                et.setText(String.format(Locale.getDefault(), "%.2f", valVal));
            } else {
                boolean numOnly = false;
                if (valFmt.startsWith("+")) {
                    numOnly = true;
                    valFmt = valFmt.substring(1);
                }
                et.setText(String.format(Locale.getDefault(), valFmt, valVal));
                if (valFmt.endsWith(".0f")) {
                    if (numOnly)
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else
                        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        }

        RadioGroup radios = findViewById(ViewIds.choiceGroup);

        // A recreated activity may lack the extra; in that case the id comes from the saved state
        // written in onSaveInstanceState.
        paramIndex = getIntent().getIntExtra("MsgParamxIdx", 0);
        if (paramIndex == 0 && savedInstanceState != null)
            paramIndex = savedInstanceState.getInt("MsgParamxIdx");
        // Returns null if the id was never registered or was already discarded; every use below
        // checks for null.
        Params par = Builder.getParams(paramIndex);

        LinearLayout.LayoutParams lpars = null;
        // Reads the extras "choice0" through "choice15"; a missing one is skipped, so indices can
        // have gaps.
        for (int i = 0; i < 16; i++) {
            String choice = getIntent().getStringExtra("choice" + i);
            if (choice != null) {
                boolean disabled = false;
                // A "--" prefix shows the choice disabled, so "--Off" appears as a greyed-out
                // "Off".
                if (choice.startsWith("--")) {
                    disabled = true;
                    choice = choice.substring(2);
                }

                RadioButton rb = new RadioButton(this);
                // The group is made visible, and the checked listener attached, only when
                // "choice0" exists; lpars stays null until then.
                if (i == 0) {
                    radios.setVisibility(View.VISIBLE);
                    lpars = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (par != null) {
                        RadioGroup.OnCheckedChangeListener cl = par.checkedListener;

                        if (cl != null) {
                            radios.setOnCheckedChangeListener(cl);
                        }
                    }
                }
                rb.setText(choice);
                // Radio buttons need distinct ids for RadioGroup.check to select them, so each one
                // gets a generated id.
                rb.setId(View.generateViewId());
                if (disabled) {
                    rb.setEnabled(false);
                }
                radios.addView(rb, ViewGroup.LayoutParams.MATCH_PARENT, lpars);
            }
            // This runs on every pass once lpars is set; sel_choice is a child position that
            // defaults to 0, the first button, and a position with no child yet is ignored.
            if (lpars != null) {
                // we have at least one radio button -- check for preselected:
                int sel_choice = getIntent().getIntExtra("sel_choice", 0);
                if (radios.getChildAt(sel_choice) != null)
                    radios.check(radios.getChildAt(sel_choice).getId());
            }
        }

        // With a preference key, the box shows the stored state; without one, it becomes a plain
        // checkbox labelled by "CheckBoxText", or is hidden when that extra is also absent.
        dontShowOptName = getIntent().getStringExtra(dontShowOptNameKey);
        CheckBox chk = findViewById(ViewIds.dontShowCheck);
        if (dontShowOptName != null)
            chk.setChecked(prefs.getBoolean(dontShowOptName, false));
        else {
            String chkText = getIntent().getStringExtra(checkBoxTextKey);
            if (chkText != null)
                chk.setText(chkText);
            else
                chk.setVisibility(View.GONE);
        }

        // The current field value of true is the default when the extra is absent.
        autoFinish = getIntent().getBooleanExtra("autoFinish", autoFinish);

        if (par != null) {
            positiveAction = par.positiveAction;
            negativeAction = par.negativeAction;
            moreAction = par.moreAction;
            // The negative button appears when a negative action exists or when "negBtnText" is
            // given below.
            if (negativeAction != null) {
                findViewById(ViewIds.negBtn).setVisibility(View.VISIBLE);
            }

            pendingAction = par.pendingAction;
            stopAction = par.stopAction;
        }

        // Now customize the dialog layout:
        String text = getIntent().getStringExtra("posBtnText");
        if (text != null) {
            Button pos;
            pos = findViewById(ViewIds.posBtn);
            pos.setText(text);
        }
        text = getIntent().getStringExtra("negBtnText");
        if (text != null) {
            Button neg;
            neg = findViewById(ViewIds.negBtn);
            neg.setVisibility(View.VISIBLE);
            neg.setText(text);
        }
        // The "more" button is shown only when its label extra is present, even if a more action
        // is set.
        text = getIntent().getStringExtra("moreBtnText");
        if (text != null) {
            Button more;
            more = findViewById(ViewIds.moreBtn);
            more.setText(text);
        } else
            findViewById(ViewIds.moreBtn).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After 500 ms on a Handler for the calling thread's looper, commit removes
        // "SpeechStartTime" synchronously, so the removal is written before exitApp runs.
        if (getIntent().getBooleanExtra("exitApp", false)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppContext.getDefaultPrefs().edit().remove("SpeechStartTime").commit();
                    AppContext.exitApp();
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Runs after onCreate, so actions reloaded from the saved id replace those found there.
        if (inState == null) return;
        paramIndex = inState.getInt("MsgParamxIdx");
        Params par = Builder.getParams(paramIndex);
        if (par != null) {
            positiveAction = par.positiveAction;
            negativeAction = par.negativeAction;
            moreAction = par.moreAction;

            if (negativeAction != null) {
                findViewById(ViewIds.negBtn).setVisibility(View.VISIBLE);
            }

            pendingAction = par.pendingAction;
            stopAction = par.stopAction;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the action after it runs keeps later resumes from repeating it.
        if (pendingAction != null) {
            pendingAction.perform(this);
            pendingAction = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle sv) {
        super.onSaveInstanceState(sv);
        // Only the id is saved; the Params stay in the static table, which lasts only as long as
        // the process.
        sv.putInt("MsgParamxIdx", paramIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // With autoFinish set, the dialog closes when it leaves the screen, so the isFinishing
        // block below then runs.
        if (autoFinish && !isFinishing()) {
            finish();
        }

        // The entry is removed before stopAction runs, and paramIndex becomes -1 so a later lookup
        // finds nothing.
        if (isFinishing()) {
            Builder.discard(paramIndex);
            paramIndex = -1;
            if (stopAction != null) {
                saveCheckBoxState();
                stopAction.perform(this);
            }
        }
    }

    /**
     * Builder pattern to popup a MsgActivity dialog. It collects the dialog parameters as
     * Intent extras and click actions, and the show method starts the dialog.
     */
    public static class Builder {
        /**
         * incrementAndGet makes the first id 2; ids 0 and 1 are never registered, so the id 0 used
         * by showMessage finds no Params.
         */
        private static final AtomicInteger nextId = new AtomicInteger(1);
        /**
         * Static id-to-Params table shared by all Builders and activities; entries are removed
         * only by discard.
         */
        private static final SparseArray pendingParams = new SparseArray();
        private int index = 0;

        Context ctx;
        Intent intent;

        public Builder() {
            this(AppContext.getAppContext2());
        }

        public Builder(Context c) {
            // Has to be created on the UI thread.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // Being off the UI thread is only logged; construction still goes on.
                Throwable ex = new RuntimeException("MsgActivity.Builder must be created on UI thread only!");
                AppLog.error("Exception: ", ex.getMessage());
                ex.printStackTrace();
            }
            ctx = c;
            intent = new Intent(ctx, MsgActivity.class);
            // Unlike showMessage, this omits NO_HISTORY, so the dialog stays on the stack until it
            // finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Each Builder registers an empty Params under a fresh id. The activity removes it in
            // onStop, or show() does when the dialog is not started.
            index = nextId.incrementAndGet();
            pendingParams.put(index, new Params());
        }

        /**
         * Removing an id that is not present changes nothing, so repeated discards are harmless.
         */
        static void discard(int id) {
            Params p = (Params) pendingParams.get(id);
            pendingParams.delete(id);
        }

        static Params getParams(int id) {
            return (Params) pendingParams.get(id);
        }

        public Builder setMessageRes(int msgRes) {
            // An id of 0 is ignored; an unknown id is logged and leaves the message unset, which
            // hides the message text.
            if (msgRes != 0) {
                try {
                    String msg = getAppResources().getString(msgRes);
                    intent.putExtra("msg", msg);
                } catch (Resources.NotFoundException nfe) {
                    nfe.printStackTrace();
                }
            }
            return this;
        }

        public Builder setPositiveRes(int textRes, ClickAction ca) {
            // The label is resolved through getAppResources, so a stored resources override also
            // applies here.
            return setPositive(getAppResources().getString(textRes), ca);
        }

        /**
         * A null text keeps the layout's default label. The action is stored under this Builder's
         * id, the same id show() puts into the intent.
         */
        public Builder setPositive(String text, ClickAction ca) {
            if (text != null)
                intent.putExtra("posBtnText", text);

            // The entry always exists here, because the constructor registered it and only show or
            // the activity's onStop removes it.
            Params par = (Params) pendingParams.get(index);
            par.positiveAction = ca;
            return this;
        }

        public void show() {
            boolean doShow = true;
            // Looks up the option name stored under the "DontShowOptName" extra; if the user has
            // ticked "don't show", the Params are dropped without starting the activity.
            String dontShowName = intent.getStringExtra(getDontShowOptName());
            if (dontShowName != null && getPrefs().getBoolean(dontShowName, false)) {
                doShow = false; // user doesn't want to see this dialog anymore
            }
            if (doShow) {
                // The id is added only at show time, so the activity and this Builder share one
                // Params entry.
                intent.putExtra("MsgParamxIdx", index);
                ctx.startActivity(intent);
            } else
                discard(index);
        }
    }

    /**
     * Returns the extra key, not an option name; show uses it to read the option name from the
     * intent.
     */
    static String getDontShowOptName() {
        return dontShowOptNameKey;
    }

    /**
     * Per-dialog callbacks kept in Builder's static table; they outlive a single activity
     * instance, so a recreated dialog gets the same actions.
     */
    private static class Params {
        ClickAction positiveAction = null;
        ClickAction negativeAction = null;
        ClickAction moreAction = null;
        ClickAction pendingAction = null;
        ClickAction stopAction = null;
        RadioGroup.OnCheckedChangeListener checkedListener = null;
    }
}// class MsgActivity
