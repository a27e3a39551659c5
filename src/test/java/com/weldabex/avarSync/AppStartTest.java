package com.weldabex.avarSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.taskutil.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final ComponentName info = new ComponentName("com.weldabex.avarSync", "com.weldabex.avarSync.InfoActivity");

    @Test
    public void launcherForwardsToInfoWithVersion() {
        assertNotNull(AppContext.getDefaultPrefs());
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        InfoActivity infoScreen = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        String text = ((TextView) infoScreen.findViewById(R.id.vtext)).getText().toString();
        assertTrue(text, text.startsWith(infoScreen.getString(R.string.info_text)) && text.endsWith(" 1.0"));
    }

    @Test
    public void okHidesOrShowsTheIcon() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class,
                new Intent().putExtra("wasDisabled", true)).setup().get();
        CheckBox box = screen.findViewById(R.id.hideIcon);
        assertTrue(box.isChecked());
        screen.onClickOK(null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(info));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(InfoActivity.class).setup().get();
        box = screen.findViewById(R.id.hideIcon);
        assertFalse(box.isChecked());
        screen.onClickOK(null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(info));
    }

    @Test
    public void restartClosesWithoutContent() {
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class,
                new Intent().putExtra("RestartApp", true)).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(null, screen.findViewById(R.id.vtext));
    }
}
