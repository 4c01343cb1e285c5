package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.global.Constants.ALEXA_STATES;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** One turn on the voice screen: listening, thinking, speaking, then the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest {
    private VoiceCloudStandIn standIn;

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void micButtonRunsOneTurn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIn = VoiceTestSupport.start();
        VoiceTestSupport.signIn(standIn, System.currentTimeMillis() + 3600_000L);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HubbleAlexaManager manager = HubbleAlexaManager.getInstance();
        List<ALEXA_STATES> seen = new ArrayList<>();

        ActivityController<HubbleVoiceMainActivity> screen = Robolectric.buildActivity(HubbleVoiceMainActivity.class,
                new Intent(app, HubbleVoiceMainActivity.class).putExtra("alexa_state", "listening")).setup();
        screen.get().findViewById(R.id.mic_alexa).performClick();
        seen.add(manager.getHubbleMgrState());
        // the screen receives each state as a new intent, as the app starts it
        Intent next;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !screen.get().isFinishing()) {
            VoiceTestSupport.await(() -> true);
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(HubbleVoiceMainActivity.class.getName())) {
                    screen.newIntent(next);
                }
            }
            if (seen.get(seen.size() - 1) != manager.getHubbleMgrState()) {
                seen.add(manager.getHubbleMgrState());
            }
            if (manager.getHubbleMgrState() == ALEXA_STATES.STATE_ACTIVELY_LISTENING && seen.size() == 1) {
                Thread.sleep(300);
                screen.get().findViewById(R.id.mic_alexa).performClick();
            }
        }
        System.out.println("states: " + seen);
        assertTrue(seen.toString(), seen.contains(ALEXA_STATES.STATE_THINKING));
        assertTrue(seen.toString(), seen.contains(ALEXA_STATES.STATE_SPEAKING));
        assertTrue(screen.get().isFinishing());
    }
}
