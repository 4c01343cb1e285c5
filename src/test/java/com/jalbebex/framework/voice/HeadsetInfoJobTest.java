/*
 * Opens the Bluetooth and the wired headset info screens and checks their texts against string
 * resources. The wired screen's name comes from the "wired_headphones_name" preference, which is
 * written before that screen is built.
 */
package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.jalbebex.framework.voice.alexa.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The headset info screens: Bluetooth trigger sections and the wired headset's instructions. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetInfoJobTest {

    @Test
    public void infoScreensShowTheTriggerInstructions() {
        Context app = RuntimeEnvironment.getApplication();
        HeadsetInfoActivity bt = Robolectric.buildActivity(HeadsetInfoActivity.class).setup().get();
        TextView first = bt.findViewById(R.id.section_1).findViewById(R.id.icon_title_tv);
        assertEquals(app.getString(R.string.bt_trigger_verveones), first.getText().toString());

        // commit writes synchronously, so the value is in place when the screen reads it during
        // setup.
        Util.getPreferences(app).edit().putString("wired_headphones_name", "Pace 100").commit();
        WiredHeadsetInfoActivity wired = Robolectric.buildActivity(WiredHeadsetInfoActivity.class).setup().get();
        assertEquals("Pace 100", ((TextView) wired.findViewById(R.id.wired_headset_name_tv)).getText().toString());
        // The resource holds HTML, so it is rendered to plain text first and its tags do not
        // appear in the compared string.
        assertTrue(((TextView) wired.findViewById(R.id.wired_instruction_first_desp_tv)).getText().toString()
                .contains(Html.fromHtml(app.getString(R.string.wired_trigger_first_desp)).toString()));
    }
}
