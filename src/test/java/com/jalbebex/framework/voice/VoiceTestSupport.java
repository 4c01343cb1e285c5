/*
 * Shared setup for the voice tests. start resets the voice singletons, gives every media source a
 * fixed duration, starts a VoiceCloudStandIn, and stores its URLs plus a wired headset in the
 * app's preferences. The caller owns the returned cloud and must stop it. signIn, storedToken and
 * follow work on that state: the token map is keyed by the headset id MAC, and await is the single
 * polling helper every test uses.
 */
package com.jalbebex.framework.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.gson.Gson;
import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.alexa.TokenManager;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlert;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.callbacks.AuthorizationCallback;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.GoogleSpeechManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.manager.TTSManager;
import com.jalbebex.loop.LooperTestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Fresh voice singletons, the voice-cloud stand-in on 127.0.0.1 and a headset on the wire. */
public class VoiceTestSupport {
    /**
     * Written as the wired headset's id in start, and used as the key when storedToken reads the
     * token map.
     */
    static final String MAC = "pace_100";

    /** Drops the singleton each class keeps in a static field of its own type. */
    public static void clearSingletons(Class<?>... classes) throws IllegalAccessException {
        // Only static fields whose declared type is exactly the class are nulled, so instance
        // fields and fields of other types keep their values. setAccessible reaches private
        // fields, but a static final field still makes set throw IllegalAccessException.
        for (Class<?> c : classes) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static VoiceCloudStandIn start() throws Exception {
        // Runs first so that no instance created by an earlier test carries its state into this
        // one.
        clearSingletons(AlexaManager.class, AlexaAlert.class, AlexaAudioPlayer.class, HubbleAlexaManager.class,
                TTSManager.class, GoogleSpeechManager.class, AudioFocusManager.class);
        // the bundled beeps play for 200 ms
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        Context app = RuntimeEnvironment.getApplication();
        VoiceCloudStandIn standIn = new VoiceCloudStandIn();
        pointAt(standIn.start(0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // commit writes synchronously, so the headset id and name are readable as soon as start
        // returns.
        Util.getPreferences(app).edit()
                .putString("wired_headphones_macid", MAC)
                .putString("wired_headphones_name", "Pace 100")
                .commit();
        return standIn;
    }

    /** Points the app's voice cloud and its token service at the stand-in started at url. */
    public static void pointAt(String url) {
        // Both endpoints move together: for a url U, the voice cloud is U and tokens go to
        // U/auth/o2/token. This lets a test switch a signed-in headset to another cloud in one
        // call.
        Util.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AlexaManager.PREF_AVS_URL, url)
                .putString(TokenManager.PREF_TOKEN_URL, url + "/auth/o2/token")
                .commit();
    }

    /** Signs the current headset in to Alexa through the app's own sign-in against the stand-in. */
    public static void signIn() throws InterruptedException {
        // One slot takes whichever callback runs first: a Boolean, the exception, or the text
        // cancelled. The assertion passes only for a success of true; otherwise it shows what
        // arrived instead.
        Object[] outcome = new Object[1];
        HubbleAlexaManager.getInstance().login(new AuthorizationCallback() {
            public void onSuccess(boolean result) {
                outcome[0] = result;
            }

            public void onError(Exception exception) {
                outcome[0] = exception;
            }

            public void onCancel() {
                outcome[0] = "cancelled";
            }
        });
        await(() -> outcome[0] != null);
        org.junit.Assert.assertEquals(true, outcome[0]);
    }

    /**
     * Parses the stored JSON map from device id to token. The result is null when nothing parses
     * to a map, and also when MAC has no entry.
     */
    static DeviceToken storedToken() {
        HashMap<String, DeviceToken> map = new Gson().fromJson(
                Util.getPreferences(RuntimeEnvironment.getApplication()).getString("pref_device_tokens_map", ""),
                new com.google.gson.reflect.TypeToken<HashMap<String, DeviceToken>>() {
                }.getType());
        return map == null ? null : map.get(MAC);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        LooperTestSupport.await(java.time.Duration.ofMillis(50), condition);
    }

    /** Hands the voice screen the state intents the manager sent it, as Android would; returns their states. */
    public static List<String> follow(ActivityController<HubbleVoiceMainActivity> screen) {
        List<String> states = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && HubbleVoiceMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                states.add(next.getStringExtra("alexa_state"));
                screen.newIntent(next);
            }
        }
        return states;
    }
}
