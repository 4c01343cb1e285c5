/*
 * Robolectric tests of the hearing-test screen. setUp links the test headset and gives it jazz
 * gains, open builds TestingModelActivity, and the tests click start and the answer levels. The
 * ShadowMediaPlayer info provider decides whether tones play. A 500 ms MediaInfo lets them beep,
 * with start disabled while they do, and a null one opens no tone, so answers can be clicked back
 * to back. The tests check the band and level text, the progress, the result intent's gains, the
 * restored jazz gains after leaving, and the media volume.
 */
package com.drabenia.page.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.model.BaseModel;
import com.drabenia.EqTestRig;
import com.jalbebex.loop.LooperTestSupport;
import com.jalbebex.loop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TestingModelActivityTest {
    private ActivityController<TestingModelActivity> controller;
    private TestingModelActivity activity;

    @Before
    public void setUp() throws Exception {
        EqTestRig.reset();
        EqTestRig.connectHeadset();
        AirohaLinkUtil.getAirohaLink().connect(EqTestRig.ADDRESS);
        // Jazz gains go on first so the flat gains the test runs on can be told apart from the
        // gains the screen restores when it is destroyed.
        new BaseModel().sendCmdToHeadset(Constants.freqs, Constants.bws, Constants.jazzGains);
    }

    @After
    public void tearDown() throws Exception {
        EqTestRig.reset();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(TestingModelActivity.class).setup();
        activity = controller.get();
        LooperTestSupport.await(() -> true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the tone to finish beeping: the answer buttons come back. */
    private void awaitTone() throws Exception {
        // Waiting first for start to turn disabled keeps the second wait from passing on the state
        // from before the tone began.
        final View start = activity.findViewById(R.id.startTv);
        LooperTestSupport.await(() -> !start.isEnabled());
        LooperTestSupport.await(() -> start.isEnabled());
    }

    @Test
    public void answeringTonesMovesThroughTheBands() throws Exception {
        // MediaInfo(500, 0) gives each tone a 500 ms duration with no preparation delay, so every
        // beep ends and awaitTone returns.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        open();
        // the test runs on a flat headset
        assertArrayEquals(Constants.localGains, EqTestRig.headsetGains(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remindTv).getVisibility());

        EqTestRig.click(activity.findViewById(R.id.startTv));
        assertEquals(View.GONE, activity.findViewById(R.id.remindTv).getVisibility());
        // Start hides the reminder and opens the first band, 31 Hz, at the middle level of 50 dB.
        assertTrue(text(R.id.frequencyTv), text(R.id.frequencyTv).endsWith(":31HZ"));
        assertTrue(text(R.id.volumeTv), text(R.id.volumeTv).endsWith(":50db"));
        awaitTone();

        // a band takes three answers, so the fourth is the first for 62 Hz
        int[] levels = {R.id.soundLevelLowLL, R.id.soundLevelMediumLL, R.id.soundLevelHighLL, R.id.soundLevelMuteLL};
        for (int level : levels) {
            EqTestRig.click(activity.findViewById(level));
            awaitTone();
        }
        assertTrue(text(R.id.frequencyTv), text(R.id.frequencyTv).endsWith(":62HZ"));
        // One finished band sets the progress bar to 1.
        assertEquals(1, ((android.widget.ProgressBar) activity.findViewById(R.id.testProgressPb)).getProgress());
    }

    @Test
    public void lastBandOpensTheResultAndRestoresTheHeadset() throws Exception {
        // No tone can be opened here, so no beeps hold the answers back.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        open();
        EqTestRig.click(activity.findViewById(R.id.startTv));
        // Mute is always a wrong answer: 50 -> 70 -> 80 -> done, for each of the ten bands.
        for (int i = 0; i < 3 * Constants.freqs.length; i++) {
            EqTestRig.click(activity.findViewById(R.id.soundLevelMuteLL));
        }
        // Each band ends at 80, which gives a gain of 8 for every band in the result extra. The
        // screen finishes itself after starting TestingResultActivity.
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestingResultActivity.class.getName(), result.getComponent().getClassName());
        assertArrayEquals(new float[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, result.getFloatArrayExtra("gains"), 0f);
        assertTrue(activity.isFinishing());

        // Destroying the screen puts back the jazz gains the headset held before the test, not the
        // flat ones used during it.
        controller.pause().stop().destroy();
        assertArrayEquals(Constants.jazzGains, EqTestRig.headsetGains(), 0f);
    }

    @Test
    public void leavingWithinHalfASecondKeepsTheMediaVolume() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 5 before the screen opens, so any raise it makes would show.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        open();
        // leave before the half second after which the screen raises the volume to the maximum
        controller.pause().stop().destroy();
        // Idling a full second after destroy runs any raise still pending on the main looper. The
        // volume staying at 5 shows that leaving cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
