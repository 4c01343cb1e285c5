/*
 * Robolectric tests of the voice manager's state rules, each run against freshly reset voice
 * singletons and its own VoiceCloudStandIn, which tearDown stops. The tests drive
 * HubbleAlexaManager through its public calls and read getHubbleMgrState, polling with
 * VoiceTestSupport.await wherever a step finishes asynchronously. They cover three presses of the
 * voice key, a Bluetooth headset whose microphone link arrives later, and an expired token that
 * only the service that issued it can refresh.
 */
package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.jalbebex.framework.voice.alexa.callbacks.AsyncCallback;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.global.Constants.ALEXA_STATES;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The rules the voice jobs rest on: how the voice key moves the interaction, and token expiry. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {
    private VoiceCloudStandIn standIn;
    private HubbleAlexaManager manager;

    @Before
    public void setUp() throws Exception {
        standIn = VoiceTestSupport.start();
        // This must follow start(), which nulls the cached singletons, so getInstance cannot hand
        // back an instance from an earlier test.
        manager = HubbleAlexaManager.getInstance();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void voiceKeyListensThenSendsThenCancels() throws Exception {
        VoiceTestSupport.signIn();
        // The first press moves straight to listening, and the state is read without waiting, so
        // this transition happens synchronously.
        manager.interruptAlexa(true);
        assertEquals(ALEXA_STATES.STATE_ACTIVELY_LISTENING, manager.getHubbleMgrState());

        // second press ends the request: it is sent and Alexa thinks
        manager.interruptAlexa(true);
        // Sending is asynchronous, so the state is polled, and then the cloud must confirm that it
        // received the Recognize event.
        VoiceTestSupport.await(() -> manager.getHubbleMgrState() == ALEXA_STATES.STATE_THINKING);
        standIn.waitForEvent("Recognize", 5000);

        // a press while thinking cancels: the screen closes and the late reply is dropped
        manager.interruptAlexa(true);
        assertEquals(ALEXA_STATES.STATE_MICROPHONE_OFF, manager.getHubbleMgrState());
        // Twenty passes of await plus a 50 ms sleep give the cancelled request's reply about a
        // second to come back, and the state must still be microphone off afterwards.
        for (int i = 0; i < 20; i++) {
            VoiceTestSupport.await(() -> true);
            Thread.sleep(50);
        }
        assertEquals(ALEXA_STATES.STATE_MICROPHONE_OFF, manager.getHubbleMgrState());
    }

    @Test
    public void bluetoothWaitsForTheHeadsetMicrophone() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // This undoes the wired headset that VoiceTestSupport.start turned on, so only the
        // Bluetooth route is present.
        am.setWiredHeadsetOn(false);
        am.setBluetoothA2dpOn(true);
        manager.setCurrentBTConnectedDevice("Escape 210");
        manager.startListening(true);
        // With Bluetooth audio on, startListening stops short of listening and waits for the
        // headset's microphone link.
        assertEquals(ALEXA_STATES.STATE_ALLOW_SCO_AVAILABILITY_TOUCH, manager.getHubbleMgrState());
        // the headset's microphone comes up
        AudioFocusManager.getInstance().getmBluetoothHelper().onScoAudioConnected();
        VoiceTestSupport.await(() -> manager.getHubbleMgrState() == ALEXA_STATES.STATE_ACTIVELY_LISTENING);
    }

    /**
     * Turns the callback-based checkLoggedIn into a blocking call. Success passes its value
     * through and any failure counts as false. The AtomicReference stays null until one of them
     * runs, which is what await polls for.
     */
    private Boolean loggedIn() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        manager.checkLoggedIn(new AsyncCallback<Boolean, Throwable>() {
            public void start() {
            }

            public void complete() {
            }

            public void success(Boolean r) {
                result.set(r);
            }

            public void failure(Throwable e) {
                result.set(false);
            }
        });
        VoiceTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void expiredTokenIsRefreshedOrSignsOut() throws Exception {
        standIn.setTokenExpiry(0); // the sign-in's access token expires at once
        VoiceTestSupport.signIn();
        // Kept so the refreshed token can be told apart from the one issued at sign-in.
        String expired = VoiceTestSupport.storedToken().getAccessToken();

        // a sign-in service that does not know the refresh token
        VoiceCloudStandIn other = new VoiceCloudStandIn();
        // The new cloud never issued this refresh token, so the refresh is refused and
        // checkLoggedIn reports false.
        VoiceTestSupport.pointAt(other.start(0));
        assertFalse(loggedIn());
        other.stop();

        VoiceTestSupport.pointAt(standIn.getBaseUrl());
        // Back on the cloud that signed in, the refresh succeeds and the new token lives 3600
        // seconds. The stored expiry is in epoch milliseconds, hence the comparison with
        // currentTimeMillis.
        standIn.setTokenExpiry(3600);
        assertTrue(loggedIn());
        assertNotEquals(expired, VoiceTestSupport.storedToken().getAccessToken());
        assertTrue(VoiceTestSupport.storedToken().getTokenExpires() > System.currentTimeMillis());
    }
}
