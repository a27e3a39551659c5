/*
 * Checks how the app appears to the launcher and how InfoActivity behaves. The package must list
 * exactly one launcher activity, InfoActivity, which shows the info text followed by the version.
 * Its hide-icon checkbox disables or re-enables that launcher entry when OK is pressed, and the
 * "RestartApp" extra makes it finish before it shows any content.
 */
package com.weldabex.avarSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

import app.taskutil.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** What the launcher lists for this package: the MAIN/LAUNCHER activities that are enabled. */
    private static List<ResolveInfo> launcherEntries() {
        // setPackage limits the query to this app, so an empty result means the icon is hidden.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.weldabex.avarSync");
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    }

    @Test
    public void launcherOpensInfoWithVersion() {
        // Default preferences must already be available when the app starts.
        assertNotNull(AppContext.getDefaultPrefs());
        List<ResolveInfo> entries = launcherEntries();
        assertEquals(1, entries.size());
        assertEquals(InfoActivity.class.getName(), entries.get(0).activityInfo.name);

        InfoActivity infoScreen = Robolectric.buildActivity(InfoActivity.class).setup().get();
        String text = ((TextView) infoScreen.findViewById(R.id.vtext)).getText().toString();
        // The text is the info_text string followed by the version name " 1.0".
        assertTrue(text, text.startsWith(infoScreen.getString(R.string.info_text)) && text.endsWith(" 1.0"));
    }

    @Test
    public void okHidesOrShowsTheIcon() {
        // "wasDisabled" makes the checkbox start checked; pressing OK with it checked disables the
        // launcher entry, and the activity finishes.
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class,
                new Intent().putExtra("wasDisabled", true)).setup().get();
        CheckBox box = screen.findViewById(R.id.hideIcon);
        assertTrue(box.isChecked());
        screen.onClickOK(null);
        assertTrue(launcherEntries().isEmpty());
        assertTrue(screen.isFinishing());

        // Without the extra the box starts unchecked, and OK enables the launcher entry again.
        screen = Robolectric.buildActivity(InfoActivity.class).setup().get();
        box = screen.findViewById(R.id.hideIcon);
        assertFalse(box.isChecked());
        screen.onClickOK(null);
        assertEquals(InfoActivity.class.getName(), launcherEntries().get(0).activityInfo.name);
    }

    @Test
    public void restartClosesWithoutContent() {
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class,
                new Intent().putExtra("RestartApp", true)).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(null, screen.findViewById(R.id.vtext));
    }
}
