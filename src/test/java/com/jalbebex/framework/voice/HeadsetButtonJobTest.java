/*
 * Presses the headset voice key under each preferred-assistant setting and checks where
 * VoiceService sends it. pressVoiceKey sets the preference on the service built in setUp and idles
 * the main looper so the press is handled. It then takes the service start that was queued and
 * feeds that intent to onStartCommand by hand. The results are read from the Alexa manager's
 * state, the started activities and the text-to-speech and recognizer shadows. setUp signs in and
 * marks the user as logged in, and the last test clears that flag to reach the launcher.
 */
package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.standin.headset.HeadsetVoiceKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/** The headset's voice key with each assistant choice: "alexa", "google" and none (asked aloud). */
@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonJobTest {
    private Application app;
    private VoiceCloudStandIn standIn;
    /**
     * One instance is created per test in setUp, and every key press is delivered to it through
     * onStartCommand.
     */
    private VoiceService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = VoiceTestSupport.start();
        VoiceTestSupport.signIn();
        service = Robolectric.buildService(VoiceService.class).create().get();
        // what the gallery does once the signed-in user's app binds the service
        service.setHubbleUserLoginStatus(true);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The stand-in headset presses its voice key; the wake receiver hands it to the service. */
    private void pressVoiceKey(String assistant) {
        service.setPreferredVoiceAssistant(assistant);
        HeadsetVoiceKey.press(app);
        // The press is handled on the main looper, so the looper must run before the queued
        // service start can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        // The start is passed with flags 0 and start id 1 because Robolectric only records it and
        // runs nothing itself.
        service.onStartCommand(started, 0, 1);
    }

    /**
     * Drains the started activities until one targets HubbleVoiceMainActivity, discarding the
     * others, and returns null if none does.
     */
    private Intent nextVoiceScreen() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(HubbleVoiceMainActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void alexaKeyStartsListening() throws Exception {
        pressVoiceKey("alexa");
        VoiceTestSupport.await(() -> HubbleAlexaManager.getInstance().getHubbleMgrState() == Constants.ALEXA_STATES.STATE_ACTIVELY_LISTENING);
        Intent screen = nextVoiceScreen();
        assertNotNull(screen);
        assertEquals("activelistening", screen.getStringExtra("alexa_state"));
    }

    @Test
    public void googleKeyOpensTheSystemAssistant() throws Exception {
        installSystemAssistant();
        pressVoiceKey("google");
        // The looper is idled again so that any work the service posted runs before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.VOICE_COMMAND", started.getAction());
        assertEquals("com.example.assistant", started.getPackage());
    }

    @Test
    public void noChoiceAsksAloudAndFollowsTheAnswer() throws Exception {
        // Resolving RecognitionService.SERVICE_INTERFACE to a service makes speech recognition
        // report as available to the code under test.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

        pressVoiceKey("ask");
        VoiceTestSupport.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not call the init listener itself, so SUCCESS is delivered by hand
        // before the test waits for the recognizer.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        VoiceTestSupport.await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        assertTrue(shadowOf(tts).getSpokenTextList().get(0).contains("Google or Alexa"));

        Bundle results = new Bundle();
        // Two candidates are given, with "Alexa please" first, and the answer is expected to
        // select Alexa from them.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Alexa please", "Alex please")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // "Starting Alexa" is spoken, then Alexa listens
        VoiceTestSupport.await(() -> HubbleAlexaManager.getInstance().getHubbleMgrState() == Constants.ALEXA_STATES.STATE_ACTIVELY_LISTENING);
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Starting Alexa"));
    }

    @Test
    public void signedOutUserGetsTheLauncher() {
        // With the flag cleared, the key press is expected to open the app's launch activity
        // instead of Alexa.
        service.setHubbleUserLoginStatus(false);
        pressVoiceKey("alexa");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), started.getComponent());
    }

    /**
     * Installs a system-flagged package and registers its activity for VOICE_COMMAND, so the
     * "google" choice has a system assistant to resolve to. The test then expects the started
     * intent to name this package.
     */
    private void installSystemAssistant() {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = "com.example.assistant";
        appInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.assistant";
        packageInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.assistant";
        info.activityInfo.name = "Assistant";
        info.activityInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.VOICE_COMMAND"), info);
    }
}
