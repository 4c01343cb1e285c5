package com.drabenia.page.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.model.BaseModel;
import com.drabenia.EqTestRig;
import com.jalbebex.loop.LooperTestSupport;
import com.jalbebex.loop.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ArtistActivityTest {

    /**
     * Reset comes before pairing so that the link, database and headset memory an earlier test
     * left are gone. The link then connects to the same address connectHeadset bonded.
     */
    @Before
    public void setUp() throws Exception {
        EqTestRig.reset();
        EqTestRig.connectHeadset();
        AirohaLinkUtil.getAirohaLink().connect(EqTestRig.ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        EqTestRig.reset();
    }

    /**
     * Idles the main looper 100 ms so the list lays out its rows. findViewHolderForAdapterPosition
     * gives null for a row not yet laid out, which would end the test with a NullPointerException.
     */
    private static View row(ArtistActivity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.rv_base);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: lays out the rows
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean ticked(ArtistActivity activity, int position) {
        return row(activity, position).findViewById(R.id.iv_type_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pickedPresetsAreHeldByTheHeadset() throws Exception {
        ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class).setup().get();

        // EqTestRig.click waits 350 ms before each click, so xUtils does not drop the second row
        // tap as a double tap.
        EqTestRig.click(row(activity, 1)); // Pop
        assertArrayEquals(Constants.popGains, EqTestRig.headsetGains(), 0f);
        assertEquals("change success!", ShadowToast.getTextOfLatestToast());

        EqTestRig.click(row(activity, 3)); // Rock
        assertArrayEquals(Constants.rockGains, EqTestRig.headsetGains(), 0f);
        // Picking a second preset moves the tick: row 3 is shown and row 1 is cleared.
        assertEquals(true, ticked(activity, 3));
        assertEquals(false, ticked(activity, 1));
    }

    @Test
    public void openingSelectsThePresetTheHeadsetHolds() throws Exception {
        // The headset gets jazz gains before the screen opens, so the tick has to come from what
        // the headset reports; only row 2 may be ticked.
        new BaseModel().sendCmdToHeadset(Constants.freqs, Constants.bws, Constants.jazzGains);
        ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class).setup().get();
        LooperTestSupport.await(() -> true);
        for (int i = 0; i < 5; i++) {
            assertEquals("row " + i, i == 2, ticked(activity, i));
        }

        // gains that are no preset select none
        new BaseModel().sendCmdToHeadset(Constants.freqs, Constants.bws, new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        // A fresh activity is built so the check runs on a screen that read the non-preset gains,
        // not on the one that loaded jazz.
        activity = Robolectric.buildActivity(ArtistActivity.class).setup().get();
        LooperTestSupport.await(() -> true);
        for (int i = 0; i < 5; i++) {
            assertEquals("row " + i, false, ticked(activity, i));
        }
    }

    @Test
    public void equaliserOffSendsFlatGainsAndRefusesPresets() throws Exception {
        ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class).setup().get();
        // Classic is picked first so that turning the equaliser off has a tick to clear.
        EqTestRig.click(row(activity, 0));
        assertArrayEquals(Constants.classicGains, EqTestRig.headsetGains(), 0f);

        // Turning the equaliser off sends localGains to the headset and unticks row 0.
        EqTestRig.click(activity.findViewById(R.id.tv_equaliser_toggle_text));
        assertArrayEquals(Constants.localGains, EqTestRig.headsetGains(), 0f);
        assertEquals(false, ticked(activity, 0));

        // With the equaliser off, a preset tap only shows the disable_equaliser toast, and the
        // headset keeps localGains.
        EqTestRig.click(row(activity, 4));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.disable_equaliser), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Constants.localGains, EqTestRig.headsetGains(), 0f);
    }
}
