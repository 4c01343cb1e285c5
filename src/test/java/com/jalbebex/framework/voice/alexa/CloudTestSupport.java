package com.jalbebex.framework.voice.alexa;

import android.content.Context;
import android.media.AudioManager;

import com.google.gson.Gson;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.VoiceTestSupport;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlert;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.loop.LooperTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Starts the voice-cloud stand-in, points the app at it and signs a wired headset in through the app. */
public class CloudTestSupport {
    static final String MAC = "escape_500";

    /** The sign-in's access token lasts expiresInSeconds; the stand-in keeps that expiry for later tokens. */
    static VoiceCloudStandIn start(long expiresInSeconds) throws Exception {
        VoiceTestSupport.clearSingletons(AlexaManager.class, AlexaAlert.class, AlexaAudioPlayer.class, HubbleAlexaManager.class);
        Context app = RuntimeEnvironment.getApplication();
        VoiceCloudStandIn standIn = new VoiceCloudStandIn();
        VoiceTestSupport.pointAt(standIn.start(0));
        standIn.setTokenExpiry(expiresInSeconds);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // what choosing the wired headset stores before its sign-in
        DeviceToken token = new DeviceToken();
        token.setBtDeviceName("Escape 500 ANC");
        HashMap<String, DeviceToken> map = new HashMap<>();
        map.put(MAC, token);
        Util.getPreferences(app).edit()
                .putString("wired_headphones_macid", MAC)
                .putString("wired_headphones_name", "Escape 500 ANC")
                .putString("pref_device_tokens_map", new Gson().toJson(map))
                .commit();
        VoiceTestSupport.signIn();
        return standIn;
    }

    static AlexaManager manager() {
        return AlexaManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An alert time seconds from now, as the cloud writes it. */
    static String isoIn(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** Waits for the condition, letting the app's clock run meanwhile (the player's thread keeps time by it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        LooperTestSupport.await(java.time.Duration.ofMillis(20), condition);
    }
}
