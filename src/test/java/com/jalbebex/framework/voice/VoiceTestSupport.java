package com.jalbebex.framework.voice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.alexa.TokenManager;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlert;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.GoogleSpeechManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.manager.TTSManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Fresh voice singletons, the voice-cloud stand-in on 127.0.0.1 and a headset on the wire. */
class VoiceTestSupport {
    static final String MAC = "pace_100";

    static VoiceCloudStandIn start() throws Exception {
        for (Class<?> c : new Class<?>[]{AlexaManager.class, AlexaAlert.class, AlexaAudioPlayer.class, HubbleAlexaManager.class,
                TTSManager.class, GoogleSpeechManager.class, AudioFocusManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // the bundled beeps play for 200 ms
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        Context app = RuntimeEnvironment.getApplication();
        VoiceCloudStandIn standIn = new VoiceCloudStandIn();
        String url = standIn.start(0);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        Util.getPreferences(app).edit()
                .putString(AlexaManager.PREF_AVS_URL, url)
                .putString(TokenManager.PREF_TOKEN_URL, url + "/auth/o2/token")
                .putString("wired_headphones_macid", MAC)
                .putString("wired_headphones_name", "Pace 100")
                .commit();
        return standIn;
    }

    /** Signs the wired headset in with a refresh token the stand-in knows. */
    static void signIn(VoiceCloudStandIn standIn, long tokenExpires) {
        standIn.addRefreshToken("refresh-1");
        DeviceToken token = new DeviceToken();
        token.setAccessToken("access-1");
        token.setRefreshToken("refresh-1");
        token.setTokenExpires(tokenExpires);
        HashMap<String, DeviceToken> map = new HashMap<>();
        map.put(MAC, token);
        Util.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_device_tokens_map", new Gson().toJson(map)).commit();
    }

    static DeviceToken storedToken() {
        HashMap<String, DeviceToken> map = new Gson().fromJson(
                Util.getPreferences(RuntimeEnvironment.getApplication()).getString("pref_device_tokens_map", ""),
                new com.google.gson.reflect.TypeToken<HashMap<String, DeviceToken>>() {
                }.getType());
        return map == null ? null : map.get(MAC);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
