/*
 * Chooses and applies an activity theme from a saved palette index and a night flag.
 * applyThemeWithFlags reads both values from the app preferences. The first time it runs, it
 * copies them over from the document picker preferences when the app preferences have none. It
 * then applies either the base theme with the chosen palette style, or a night style. On devices
 * whose manufacturer name contains "onyx", it also paints the action bar and status bar black. The
 * state is kept in static fields, so every activity in the process shares it.
 */
package app.taskutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

// Centralized class for managing theme/style settings.
public abstract class StyleManager
{

	/**
	 * Twelve palettes, so valid indexes run from 0 to 11; saveStyleIndex maps anything outside
	 * that range to 0.
	 */
	private	static final int[] styleIds =
	{
		AppStyles.palette0,
		AppStyles.palette1,
		AppStyles.palette2,
		AppStyles.palette3,
		AppStyles.palette4,
		AppStyles.palette5,
		AppStyles.palette6,
		AppStyles.palette7,
		AppStyles.palette8,
		AppStyles.palette9,
		AppStyles.palette10,
		AppStyles.palette11,
	};

	private static final int[] lightThemeIds =
	{
		ThemeIds.light0,
		ThemeIds.light1,
		ThemeIds.light2,
		ThemeIds.light3,
		ThemeIds.light4,
		ThemeIds.light5,
		ThemeIds.light6,
		ThemeIds.light7,
		ThemeIds.light8,
		ThemeIds.light9,
		ThemeIds.light10,
		ThemeIds.light11,
	};

	private static final int[] darkThemeIds =
	{
		ThemeIds.dark0,
		ThemeIds.dark1,
		ThemeIds.dark2,
		ThemeIds.dark3,
		ThemeIds.dark4,
		ThemeIds.dark5,
		ThemeIds.dark6,
		ThemeIds.dark7,
		ThemeIds.dark8,
		ThemeIds.dark9,
		ThemeIds.dark10,
		ThemeIds.dark11,
	};

	/**
	 * -1 means nothing has been loaded yet, and this is what lets the migration block run in a
	 * process's first applyThemeWithFlags call.
	 */
	private static int styleIndex = -1;

    private static boolean nightMode = false;

	private static final float[] nightColorMatrix =
	{
		-1.0f, 0.0f,  0.0f,  0.0f, 255.0f,
		 0.0f, -1.0f, 0.0f,  0.0f, 255.0f,
		 0.0f,  0.0f, -1.0f, 0.0f, 255.0f,
		 0.0f,  0.0f, 0.0f,  1.0f,   0.0f
	};

	/**
	 * Cached result of isTopBarBright: -1 means not yet checked, 0 means no, 1 means yes.
	 */
	private static int topBarBrightState = -1;

	// Apply the theme to the specified activity.
	public static void applyTheme(Activity activity, boolean withActionBar)
	{
		applyThemeWithFlags(activity, withActionBar, false);
	}
	/**
	 * When noNight is true, the palette theme is used even if night mode is saved.
	 */
	public static void applyThemeWithFlags(Activity activity, boolean withActionBar, boolean noNight)
	{
		if (activity == null) return;
		SharedPreferences appPrefs = AppContext.loadAppPrefs(activity);

		// Take over the style settings from the other prefs if this app has none yet.
		if (styleIndex < 0)
		{
			// The migration copies only when this app has no saved index and the other preferences
			// do have one. Both values are written, so the copy is not repeated.
			SharedPreferences dpPrefs = AppContext.getDocPickerPrefs();
			if (!appPrefs.contains("APP_STYLE_INDEX") && dpPrefs != null &&
				dpPrefs.contains("APP_STYLE_INDEX"))
			{
				styleIndex = dpPrefs.getInt("APP_STYLE_INDEX", 1);
                nightMode = dpPrefs.getBoolean("APP_STYLE_NIGHT", false);
				appPrefs.edit().putInt("APP_STYLE_INDEX", styleIndex).
					putBoolean("APP_STYLE_NIGHT", nightMode).apply();
			}
		}
		// This reads again on every call, so a value saved since the last call takes effect. The
		// default is 1.
		styleIndex = appPrefs.getInt("APP_STYLE_INDEX", 1);
        nightMode = appPrefs.getBoolean("APP_STYLE_NIGHT", false);

        int styleId;
        if (noNight || !isNightMode())
        {
            // The stored index is clamped and then resolved to a palette style. For example, a
            // stored 12 is saved back as 0 and yields styleIds[0].
            styleId = saveStyleIndex(activity, styleIndex);
            int baseThemeId = withActionBar ? AppStyles.baseWithActionBar : AppStyles.base;
            // The base theme must be set first. applyStyle with force set to true then overrides
            // the base attributes with the palette's.
            activity.setTheme(baseThemeId); // Set base theme first.
            activity.getTheme().applyStyle(styleId, true);
        }
        else
        {
            // Night styles ignore the palette index entirely.
            styleId = withActionBar ? AppStyles.nightWithActionBar : AppStyles.night;
            activity.setTheme(styleId);
        }

		if (isTopBarBright())
		{
			// The black action bar background is set only when withActionBar is false. With an
			// action bar theme, only the status bar below is changed.
			if (!withActionBar)
			{
				if (activity instanceof AppCompatActivity)
				{
					ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
					if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				}
				else
				{
					if (activity.getActionBar() != null)
					{
						activity.getActionBar().setBackgroundDrawable(
							new ColorDrawable(Color.BLACK));
					}
				}
			}

			Window w = activity.getWindow();
			// This flag must be set for setStatusBarColor to take effect.
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.BLACK);
		}
	}
	// Save style index to shared preferences,and return theme res id.
	private static int saveStyleIndex(Context context, int newIndex)
	{
		if (newIndex < 0 || newIndex >= styleIds.length) newIndex = 0;
		// A write happens only when the index changes. Because the caller has just loaded
		// styleIndex from the preferences, this in practice happens only when clamping altered it.
		if (newIndex != styleIndex)
		{
			styleIndex = newIndex;
			SharedPreferences prefs = AppContext.loadAppPrefs(context);
			prefs.edit().putInt("APP_STYLE_INDEX", styleIndex).
                         putBoolean("APP_STYLE_NIGHT", nightMode).apply();
		}
		return styleIds[styleIndex];
	}

    public static boolean isNightMode()
    {
        return nightMode;
    }

    public static boolean isTopBarBright()
	{
		// If the check throws, the state stays at -1. The method then returns false and tries
		// again on the next call.
		if (topBarBrightState < 0)
		{
			try
			{
				// Lower-casing makes the manufacturer match case-insensitive.
				if (Build.MANUFACTURER.toLowerCase().contains("onyx"))
				{
					topBarBrightState = 1;
				}
				else
				{
					topBarBrightState = 0;
				}
			}
			catch(Exception ex)
			{
				AppLog.error("Exception in StyleManager.isTopBarBright(): ", ex);
				ex.printStackTrace();
			}
		}
		return topBarBrightState > 0;
	}
}
