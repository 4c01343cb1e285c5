package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Optional;

/** Music asked for on the voice screen plays on the content channel; the equaliser opens on it and is saved when closed. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest {
    private VoiceCloudStandIn standIn;
    private ActivityController<HubbleVoiceMainActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Ten seconds of a quiet tone, as the music the cloud points the player at. */
    private String song() throws Exception {
        int rate = 16000, samples = rate * 10;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        File file = new File(app.getCacheDir(), "song.wav");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm.array());
        }
        return "file://" + file.getAbsolutePath();
    }

    /** Asks for music on a new voice screen; returns its equaliser button once the song plays. */
    private View askForASong(String token) throws Exception {
        HubbleAlexaManager manager = HubbleAlexaManager.getInstance();
        JsonObject player = new JsonObject();
        player.addProperty("audioItemId", token);
        JsonObject content = new JsonObject();
        content.addProperty("title", "Blue in Green");
        content.addProperty("mediaLengthInMilliseconds", 10000);
        player.add("content", content);
        player.add("controls", new JsonArray());
        standIn.queue("TemplateRuntime", "RenderPlayerInfo", player);
        JsonObject stream = new JsonObject();
        stream.addProperty("url", song());
        stream.addProperty("token", token);
        stream.addProperty("offsetInMilliseconds", 0);
        JsonObject audioItem = new JsonObject();
        audioItem.addProperty("audioItemId", token);
        audioItem.add("stream", stream);
        JsonObject play = new JsonObject();
        play.addProperty("playBehavior", "REPLACE_ALL");
        play.add("audioItem", audioItem);
        standIn.queue("AudioPlayer", "Play", play);

        screen = Robolectric.buildActivity(HubbleVoiceMainActivity.class,
                new Intent(app, HubbleVoiceMainActivity.class).putExtra("alexa_state", "listening")).setup();
        screen.get().findViewById(R.id.mic_alexa).performClick();
        VoiceTestSupport.follow(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        screen.get().findViewById(R.id.mic_alexa).performClick();
        // the spoken answer, then the song on the content channel with its player card
        VoiceTestSupport.await(() -> {
            VoiceTestSupport.follow(screen);
            return manager.getActiveAlexaForegroundChannel() == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL
                    && manager.getAlexaAudioPlayer().isPlaying();
        });
        View eq = screen.get().findViewById(R.id.setEqualizer);
        VoiceTestSupport.await(() -> {
            VoiceTestSupport.follow(screen);
            return eq.getVisibility() == View.VISIBLE;
        });
        return eq;
    }

    /** The dialog's slider for band b, or for bass boost when b is -1. */
    private static SeekBar slider(DialogFragment dialog, int b) {
        ViewGroup bands = dialog.getView().findViewById(com.bullhead.equalizer.R.id.eqdlg_bands);
        return b < 0 ? dialog.getView().findViewById(com.bullhead.equalizer.R.id.eqdlg_bass)
                : bands.getChildAt(b).findViewById(com.bullhead.equalizer.R.id.eqdlg_band_level);
    }

    /** The phone's equaliser: Robolectric's five bands, with levels from -15 dB to +15 dB. */
    @Implements(Equalizer.class)
    public static class PhoneEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)))
                    ? Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))))
                    : super.getDefaultParameter(parameter);
        }
    }

    @Test
    @Config(shadows = PhoneEqualizer.class)
    public void musicPlaysAndTheEqualiserIsSavedAndHeldForTheNextSong() throws Exception {
        standIn = VoiceTestSupport.start();
        VoiceTestSupport.signIn();
        // The stop beep ends before the stand-in's (instant) reply, as a real cloud's reply comes
        // after it; the thinking screen then comes before the answer's player card.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1, 0));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        View eq = askForASong("song-token-1");
        eq.performClick();
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("eq");
        assertNotNull(dialog);
        assertFalse(eq.isEnabled());
        // 60 Hz to +13.75 dB, 3.6 kHz to -5 dB (sliders run from -15 dB), bass boost to 60
        slider(dialog, 0).setProgress(2875);
        slider(dialog, 3).setProgress(1000);
        slider(dialog, -1).setProgress(60);
        dialog.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(eq.isEnabled());
        String saved = Util.getPreferences(app).getString("save_eq", null);
        assertNotNull(saved);
        assertEquals(5, new com.google.gson.Gson().fromJson(saved, EqualizerSettings.class).seekbarpos.length);

        // the screen closes (its player and effects are released) and the app restarts (the model is gone)
        screen.pause().stop().destroy();
        com.bullhead.equalizer.Settings.equalizerModel = null;
        eq = askForASong("song-token-2");
        // the next song's player made its effects with the saved values before any dialog opened
        Equalizer bands = ReflectionHelpers.getField(HubbleAlexaManager.getInstance(), "mEqualizer");
        BassBoost bass = ReflectionHelpers.getField(HubbleAlexaManager.getInstance(), "mBassBoost");
        assertEquals("1375 -500 600", bands.getBandLevel((short) 0) + " " + bands.getBandLevel((short) 3) + " " + bass.getRoundedStrength());
        eq.performClick();
        dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("eq");
        assertEquals("2875 1000 60", slider(dialog, 0).getProgress() + " " + slider(dialog, 3).getProgress() + " " + slider(dialog, -1).getProgress());
    }
}
