/*
 * Robolectric tests of MsgActivity as a dialog screen. The static showMessage helpers and the
 * Builder each start it through the application. Each test takes the next started intent from the
 * shadow application, builds the activity with open, and checks its views by ViewIds. The cases
 * are HTML text, a string resource with no negative button, the positive action, radio choices,
 * numeric value fields and the don't-show option.
 */
package com.weldabex.utillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import appsupport.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup creates, starts and resumes the activity, so its views exist when the test reads them.
     */
    private MsgActivity open(Intent intent) {
        return Robolectric.buildActivity(MsgActivity.class, intent).setup().get();
    }

    @Test
    public void showMessageShowsPlainTextOrHtml() {
        MsgActivity.showMessage(app, "<b>Bold</b> words");
        MsgActivity dialog = open(shadowOf(app).getNextStartedActivity());
        // The bold tags are rendered away, leaving only the words; trim tolerates whitespace left
        // around the converted HTML.
        assertEquals("Bold words", ((TextView) dialog.findViewById(ViewIds.msgText)).getText().toString().trim());

        MsgActivity.showMessageRes(app, com.weldabex.avarSync.R.string.no_network);
        dialog = open(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(com.weldabex.avarSync.R.string.no_network),
                ((TextView) dialog.findViewById(ViewIds.msgText)).getText().toString());
        // With only a message set, the negative button is expected to be hidden.
        assertEquals(View.GONE, dialog.findViewById(ViewIds.negBtn).getVisibility());
    }

    @Test
    public void builderRunsThePositiveActionOnTap() {
        final boolean[] ran = {false};
        MsgActivity.Builder first = new MsgActivity.Builder(app).setMessageRes(com.weldabex.avarSync.R.string.no_network)
                .setPositive("Go", m -> ran[0] = true);
        // A second Builder is made and dropped before first is shown. The asserts then show that
        // the first one's label and action are unaffected.
        new MsgActivity.Builder(app);
        first.show();
        MsgActivity dialog = open(shadowOf(app).getNextStartedActivity());
        assertEquals("Go", ((TextView) dialog.findViewById(ViewIds.posBtn)).getText().toString());
        dialog.findViewById(ViewIds.posBtn).performClick();
        assertTrue(ran[0]);
        // Tapping the positive button both runs the action and finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void choicesAndValuePrompts() {
        // choice0 to choice2 become three radio buttons, the one from "--Two" is expected
        // disabled, and sel_choice 2 checks the third. floatVal 3.7 with floatFmt "+%.0f" is
        // expected as "4" in a number-only field. floatVal2 has no format and is expected with two
        // decimals.
        Intent intent = new Intent(app, MsgActivity.class)
                .putExtra("choice0", "One").putExtra("choice1", "--Two").putExtra("choice2", "Three")
                .putExtra("sel_choice", 2)
                .putExtra("valPrompt", "Speed").putExtra("floatVal", 3.7f).putExtra("floatFmt", "+%.0f")
                .putExtra("valPrompt2", "Pitch").putExtra("floatVal2", 1.5f);
        MsgActivity dialog = open(intent);
        RadioGroup group = dialog.findViewById(ViewIds.choiceGroup);
        assertEquals(3, group.getChildCount());
        assertEquals(group.getChildAt(2).getId(), group.getCheckedRadioButtonId());
        assertTrue(!group.getChildAt(1).isEnabled());
        EditText value = dialog.findViewById(ViewIds.valEdit);
        assertEquals("4", value.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, value.getInputType());
        // The expectation is built with String.format in the default locale, so its decimal
        // separator follows the JVM's locale.
        assertEquals(String.format("%.2f", 1.5f), ((EditText) dialog.findViewById(ViewIds.valEdit2)).getText().toString());
    }

    @Test
    public void dontShowOptionOnceSavedStopsTheBuilder() {
        MsgActivity.Builder builder = new MsgActivity.Builder(app);
        // The don't-show extra names the option tipShown. Checking the box and tapping the
        // positive button saves it, so a later Builder with the same option is expected to start
        // no activity.
        builder.intent.putExtra(MsgActivity.getDontShowOptName(), "tipShown");
        builder.show();
        MsgActivity dialog = open(shadowOf(app).getNextStartedActivity());
        ((android.widget.CheckBox) dialog.findViewById(ViewIds.dontShowCheck)).setChecked(true);
        dialog.findViewById(ViewIds.posBtn).performClick();

        MsgActivity.Builder again = new MsgActivity.Builder(app);
        again.intent.putExtra(MsgActivity.getDontShowOptName(), "tipShown");
        again.show();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
