/*
 * Tests of requests to the voice cloud. Each test starts its own VoiceCloudStandIn with the token
 * lifetime it needs, so there is no setUp; tearDown closes the downchannel and stops whichever
 * cloud is left in standIn. Requests go through the manager with a Reply that records the
 * callback, and the test polls that Reply until a result or an error lands. The tests cover a
 * Recognize whose reply carries queued directives, an expired token refreshed before sending, and
 * sending after a refused refresh or with no tokens at all.
 */
package com.jalbebex.framework.voice.alexa;

import static com.jalbebex.framework.voice.alexa.CloudTestSupport.await;
import static com.jalbebex.framework.voice.alexa.CloudTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.VoiceTestSupport;
import com.jalbebex.framework.voice.alexa.alert.AlertItem;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.callbacks.AsyncCallback;
import com.jalbebex.framework.voice.alexa.data.Event;
import com.jalbebex.framework.voice.alexa.interfaces.AvsResponse;
import com.jalbebex.framework.voice.alexa.interfaces.speechsynthesizer.AvsSpeakItem;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rules of the link to the voice cloud: the Recognize event, directive dispatch and token expiry. */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {
    private VoiceCloudStandIn standIn;

    @After
    public void tearDown() {
        manager().closeOpenDownchannel();
        standIn.stop();
    }

    /** Collects what one request's callback reports. */
    static class Reply implements AsyncCallback<AvsResponse, Exception> {
        AvsResponse result;
        Exception error;

        public void start() {
        }

        public void complete() {
        }

        public void success(AvsResponse r) {
            result = r;
        }

        public void failure(Exception e) {
            error = e;
        }
    }

    @Test
    public void recognizeSendsAudioAndHandsDirectivesToTheirHandlers() throws Exception {
        standIn = CloudTestSupport.start(3600);
        final List<Constants.RENDER_TYPE> types = new ArrayList<>();
        final List<Bundle> bundles = new ArrayList<>();
        // Records each render call in arrival order. Player-info cards go into the same lists, so
        // indexes 0 and 1 follow the queue order below.
        HubbleAlexaManager.getInstance().setDisplayCardInterface(new HubbleAlexaManager.DisplayCardInterface() {
            public void showRenderTemplate(Bundle bundle, Constants.RENDER_TYPE renderType) {
                types.add(renderType);
                bundles.add(bundle);
            }

            public void showRenderPlayerInfoTemplate(Bundle bundle, Constants.RENDER_TYPE renderType) {
                showRenderTemplate(bundle, renderType);
            }

            public void closeEqDialog() {
            }
        });
        // The three directives are queued before the request and are expected back with its reply,
        // in the order they were queued.
        JsonObject body = VoiceCloudStandIn.template("BodyTemplate2", "Mount Everest", "Nepal");
        body.addProperty("textField", "8,849 metres high.");
        body.add("image", VoiceCloudStandIn.image("http://127.0.0.1/everest.png"));
        standIn.queue("TemplateRuntime", "RenderTemplate", body);
        JsonObject list = VoiceCloudStandIn.template("ListTemplate1", "Shopping list", null);
        JsonArray items = new JsonArray();
        JsonObject milk = new JsonObject();
        milk.addProperty("leftTextField", "1.");
        milk.addProperty("rightTextField", "Milk");
        items.add(milk);
        list.add("listItems", items);
        standIn.queue("TemplateRuntime", "RenderTemplate", list);
        standIn.queue("Alerts", "SetAlert", VoiceCloudStandIn.alert("alarm/1", "ALARM", CloudTestSupport.isoIn(3600)));

        Reply reply = new Reply();
        // 16000 bytes of silence. At 16-bit mono and 16000 samples a second, as the format
        // asserted below states, that is 8000 samples, or half a second of speech.
        manager().sendAudioRequest(new byte[16000], reply);
        await(() -> reply.result != null);

        JsonObject recognize = standIn.getEvents().get(0);
        JsonObject header = recognize.getAsJsonObject("event").getAsJsonObject("header");
        assertEquals("Recognize", header.get("name").getAsString());
        assertEquals("AUDIO_L16_RATE_16000_CHANNELS_1",
                recognize.getAsJsonObject("event").getAsJsonObject("payload").get("format").getAsString());
        assertEquals(5, recognize.getAsJsonArray("context").size());

        // The Speak comes back with the recorded speech as WAV, in the same dialog.
        AvsSpeakItem speak = (AvsSpeakItem) reply.result.get(0);
        assertEquals(header.get("dialogRequestId").getAsString(), speak.getDialogReqId());
        // The Speak audio is the sent bytes behind a 44-byte WAV header, so 44 + 16000 = 16044
        // bytes.
        assertEquals(44 + 16000, speak.getAudio().length);
        assertEquals("RIFF", new String(speak.getAudio(), 0, 4));

        assertEquals(Constants.RENDER_TYPE.BODY_TEMPLATE2, types.get(0));
        assertEquals("Mount Everest", bundles.get(0).getString("main_title"));
        assertEquals("http://127.0.0.1/everest.png", bundles.get(0).getString("image_url"));
        assertEquals(Constants.RENDER_TYPE.LIST_TEMPLATE1, types.get(1));
        assertEquals(1, bundles.get(1).getParcelableArrayList("list_items").size());

        // The alert is stored for the headset in use, and the cloud hears it was set.
        AlertItem alert = AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().get(0);
        assertEquals("alarm/1", alert.getToken());
        // The directive carries no headset id, so CloudTestSupport.MAC and the device name come
        // from the headset set up for the test.
        assertEquals(CloudTestSupport.MAC, alert.getMacId());
        assertEquals("Escape 500 ANC", alert.getDeviceName());
        assertTrue(standIn.waitForEvent("Alerts.SetAlertSucceeded", 5000) != null);
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheEvent() throws Exception {
        standIn = CloudTestSupport.start(0); // the sign-in's access token expires at once
        // Read before the request so the refreshed token can be compared with it.
        String expired = TokenManager.getDeviceToken(RuntimeEnvironment.getApplication()).getAccessToken();
        // From now on, tokens issued by this cloud last 3600 seconds.
        standIn.setTokenExpiry(3600);
        Reply reply = new Reply();
        manager().sendEvent(Event.getSynchronizeStateEvent(), reply);
        await(() -> reply.result != null);
        assertTrue(reply.result.isEmpty());
        // The first recorded event is the synchronize, so the refresh happened before it and is
        // not recorded as an event.
        assertEquals("System.SynchronizeState", standIn.getEventNames().get(0));
        DeviceToken token = TokenManager.getDeviceToken(RuntimeEnvironment.getApplication());
        assertNotEquals(expired, token.getAccessToken());
        // 3000 * 1000 ms is 50 minutes. That margin stays below the 3600-second lifetime while
        // still ruling out the expired token.
        assertTrue(token.getTokenExpires() > System.currentTimeMillis() + 3000 * 1000);
    }

    @Test
    public void refusedRefreshOrSignedOutHeadsetSendsNothing() throws Exception {
        // Signs in with an already-expired token, then replaces the cloud with a new one at
        // another URL. Its token service never issued that refresh token, so the refresh is
        // refused and the event is not sent.
        standIn = CloudTestSupport.start(0);
        standIn.stop();
        standIn = new VoiceCloudStandIn();
        VoiceTestSupport.pointAt(standIn.start(0)); // a cloud that knows no refresh token
        Reply reply = new Reply();
        manager().sendEvent(Event.getSynchronizeStateEvent(), reply);
        await(() -> reply.error != null);
        assertTrue(reply.error.getMessage(), reply.error.getMessage().contains("refused"));

        final Throwable[] cleared = new Throwable[1];
        // After the tokens are cleared, sending fails with a Not signed in error. The new cloud
        // has recorded no event from either attempt.
        TokenManager.clearTokens(RuntimeEnvironment.getApplication(), new TokenManager.TokenCallback() {
            public void onSuccess(String token) {
            }

            public void onFailure(Throwable e) {
                cleared[0] = e;
            }
        });
        Reply afterLogout = new Reply();
        manager().sendEvent(Event.getSynchronizeStateEvent(), afterLogout);
        await(() -> afterLogout.error != null);
        assertTrue(afterLogout.error.getMessage().startsWith("Not signed in"));
        assertTrue(standIn.getEventNames().isEmpty());
    }
}
