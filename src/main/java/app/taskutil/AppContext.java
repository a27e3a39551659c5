/*
 * Holds process-wide static state: init stores the Application and process name, initPreferences
 * stores the default and doc-picker preferences, and the getters return null until those calls
 * have run. getVersionName and getFirstInstallTime dereference the stored Application before any
 * try block, so init must come first. getAppContext2 falls back step by step when that state is
 * missing. The rest is lenient number parsing, a liveness check for activities and a lazily opened
 * preferences store.
 */
package app.taskutil;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.weldabex.utillib.CldWrapper;

import com.frybits.harmony.Harmony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class AppContext {
    private static Application application;
    private static String processName;
	public static void exitApp(){
		System.exit(0);
	}
	public static Application getApplication() {
		return application;
	}

	private static Context appContext=null;

    /**
     *	Do not assume any application functions are initialized yet.
	 * @return Application context
	 */
	public static Context getAppContext2() {
		// Falls back in order: the stored Application, then the context cached by init, then the
		// system context found by reflection; it throws only when all three are missing.
		if (getApplication() != null)
			return getApplication().getApplicationContext();
		if (appContext != null)
			return appContext;
		Context c = loadSystemContext();
		if (c != null)
			return c.getApplicationContext();
		
		throw new RuntimeException("App is null in AndyUtil.getAppContext");
	}

	/**
	 * defaultPrefs and docPickerPrefs are set by initPreferences and appPrefs by loadAppPrefs;
	 * each stays null until then.
	 */
	private static SharedPreferences defaultPrefs = null;
	private static SharedPreferences docPickerPrefs = null;
	private static SharedPreferences altPrefs = null;
	private static SharedPreferences appPrefs = null;

	public static SharedPreferences loadAppPrefs(Context ctx) {
		// The store is opened once and cached. On failure the error is logged and sent to
		// Crashlytics with a note on whether ctx was null, and null is returned; appPrefs stays
		// null, so the next call tries again.
		if (appPrefs == null) {
			try {
				appPrefs = Harmony.getSharedPreferences(ctx, "com.weldabex.avar.AppPrefs");
			} catch (Exception e) {
				AppLog.error("Exception in Harmony.getSharedPreferences(ctx), ", e);
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().log("Exception in Harmony.getSharedPreferences(), " + e + ", ctx " + ((ctx == null) ? "is NULL" : "is NOT null"));
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		return appPrefs;
	}

	public static String getVersionName() {
		// This line is outside the try, so it throws NullPointerException if init has not run;
		// only a failed package lookup yields "(unknown)".
		PackageManager manager = AppContext.getApplication().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					AppContext.getApplication().getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return "(unknown)";
		}
	}

	public static SharedPreferences getDocPickerPrefs() {
		return docPickerPrefs;
	}

	public static long getFirstInstallTime() {
		PackageManager packageManager = getApplication().getPackageManager();
		// Stays 0 when the lookup throws any Exception or Error; otherwise it is the install time
		// in milliseconds that PackageInfo reports.
		long ft = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
			ft = packageInfo.firstInstallTime;
		}
		catch (Exception | Error e) {}

		return ft;
	}
	
	public static SharedPreferences getDefaultPrefs() {
		return defaultPrefs;
	}

	public static String getProcessName() {
		return processName;
	}

	// Obtains the system context through ActivityThread via reflection
	private static Context loadSystemContext() {
		Context res = null;
		try {
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Method method = activityThreadClass.getMethod("systemMain");
			Object activityThreadObject = method.invoke(null, (Object[])null);
			method = activityThreadClass.getMethod("getSystemContext");
			return (Context)method.invoke(activityThreadObject);
        }
		catch (Exception e) {
			AppLog.error("Exception in getAppContext()"+e);
            e.printStackTrace();
        }
		// Reached only after an exception has been logged, so this is always null and
		// getAppContext2 then throws.
		return res;
	}
	public static boolean isActivityAlive(Activity a) {
		// The null test comes first so the later calls cannot throw; an activity counts as alive
		// only if it is not finishing, still has a window and is not destroyed.
		if (a == null || a.isFinishing() || a.getWindow() == null)
			return false;
		if (a.isDestroyed())
			return false;
		return true;
	}
	public static long parseDecimal(String sVal) {
		// Trims, then parses in base 10: " 42 " gives 42, while "4x" and values past the long
		// range give 0, the same as a real zero. A null argument throws NullPointerException,
		// which this catch does not cover.
		try {
			sVal = sVal.trim();
			return Long.parseLong(sVal);
		}
		catch (NumberFormatException ignore) {
			return 0;
		}
	}
	public static long parseHex(String sVal) {
		// Base 16 with no prefix allowed: "ff" gives 255, but "0xff" gives 0 because 'x' is not a
		// hex digit.
		try {
			sVal = sVal.trim();
			return Long.parseLong(sVal, 16);
		}
		catch (NumberFormatException ignore) {
			return 0;
		}
	}

    /**
     * The three alternatives match a paired tag with content, a self-closing tag, or a named
     * entity, as in "<b>x</b>", "<br/>", "&amp;". DOTALL lets the content span lines.
     */
    private static final Pattern markupPattern = Pattern.compile("(<\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)>.*</\\w+>)|(<\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/>)|(&[a-zA-Z][a-zA-Z0-9]+;)", Pattern.DOTALL);

    public static int init(Application a, String processName) {
        // processName must be non-null because endsWith is called on it below.
        application=a;
        AppContext.processName = processName;
        appContext = application.getApplicationContext();
        getFirstInstallTime();
        // Only processes whose name ends in ".avar" or ".avar:pdfReader" load the native
        // libraries, and for them true maps to 1 and false to 0; every other process gets 1.
        if (processName.endsWith(".avar") || processName.endsWith(".avar:pdfReader")) {
            return CldWrapper.loadNativeLibs(application) ? 1 : 0;
        } else {
            return 1;
        }
    }
    public static void initPreferences(Context ctx, SharedPreferences prefs) {
        // When the picker class is missing, getDocPickerPrefs and getDefaultPrefs return the same
        // object.
        defaultPrefs = prefs;
        try {
            // Separate doc picker prefs only when the file picker class is present
            Class.forName("com.weldabex.filepicker.FilePickerActivity");
            docPickerPrefs = ctx.getSharedPreferences("avarDocPicker", Context.MODE_PRIVATE);
        } catch (ClassNotFoundException cex) {
            // No file picker: the doc picker shares the default prefs
            docPickerPrefs = defaultPrefs;
        }
    }
    private static ArrayList activityList = new ArrayList();
    private static String languageTag = null;
    /**
     * Each match captures a run of non-digits and then a run of digits: "ab12c3" gives ("ab","12")
     * and ("c","3"), then one empty match at the end.
     */
    private static final Pattern digitGroupsPattern = Pattern.compile("(\\D*)(\\d*)");
}
