/*
 * Drives the Settings screen of a Robolectric-built LauncherActivity. Setup marks the app signed
 * in, binds the real VoiceService, opens Settings from the drawer and keeps the privacy checkbox.
 * The privacy tests uncheck that box to raise the confirmation dialog and press one of its
 * buttons. The assistant test stores a spinner choice and reads it back in a second launcher. The
 * last test builds its own launcher after preparing a wired headset. Steps whose effects are
 * posted to the main looper are followed by idling that looper before asserting.
 */
package com.jalbebex.loop.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalbebex.framework.voice.AlexaStartInitialActivity;
import com.jalbebex.framework.voice.VoiceTestSupport;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.alexa.utility.Util;

import com.jalbebex.loop.R;
import com.jalbebex.loop.ui.signin.AccountTestSupport;
import com.jalbebex.loop.ui.signin.LaunchScreenActivity;
import com.jalbebex.loop.ui.signin.LauncherActivity;
import com.jalbebex.loop.util.LoopPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Turning privacy off in Settings asks first; confirming signs out, cancelling keeps it on.
 * The assistant choice is stored and shown again; Alexa login for a headset not signed in opens the onboarding.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by setup; the headset test replaces it with a launcher built after its headset state is
     * in place.
     */
    private LauncherActivity launcher;
    private CheckBox privacy;

    /**
     * Order matters: the sign-in state and the service binding must exist before the launcher is
     * built, because the launcher reads them while it is set up.
     */
    @Before
    public void openSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // The cancel test asserts that the app is still signed in afterwards, so this call must
        // leave LoopPreference reporting signed in.
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        // The launcher binds VoiceService while it is created, so the binder has to be registered
        // before it is built.
        AccountTestSupport.bindVoiceService();
        launcher = settings();
        privacy = launcher.findViewById(R.id.check_box_privacy);
    }

    /** Drawer → Settings in a new launcher. */
    private static LauncherActivity settings() {
        // Clicks drawer position 2, then runs the main looper for 100 ms of virtual time so queued
        // and briefly delayed work, such as the fragment change, happens before the check.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ListView) launcher.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Every test that opens Settings fails here, rather than later, if position 2 stops
        // leading to SettingsFragment.
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.mainContainerLL) instanceof SettingsFragment);
        return launcher;
    }

    /**
     * Unchecking privacy is what raises the prompt. The idle lets the checkbox listener show it,
     * and getLatestDialog gives null when no dialog was shown, so a missing prompt fails at
     * assertNotNull.
     */
    private AlertDialog dialog() {
        privacy.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void confirmingPrivacyOffSignsOutToIntro() {
        // The positive button confirms turning privacy off.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LoopPreference.get().isSignedIn(launcher));
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        // Signing out can start more than one activity, so started intents are drained until
        // LaunchScreenActivity turns up; if it never does, intro ends as null and the next assert
        // fails.
        while (intro != null && !LaunchScreenActivity.class.getName().equals(intro.getComponent().getClassName())) {
            intro = shadowOf(launcher).getNextStartedActivity();
        }
        assertNotNull(intro);
        // After confirming, the box stays unchecked, unlike the cancel case below.
        assertFalse(privacy.isChecked());
    }

    @Test
    public void cancellingKeepsPrivacyOnAndSignedIn() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling puts the checkbox back to checked.
        assertTrue(privacy.isChecked());
        assertTrue(LoopPreference.get().isSignedIn(launcher));
        // A launcher that is not finishing shows that cancelling did not close the screen.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void assistantChoiceIsStoredAndShownOnReopening() {
        Spinner service = launcher.findViewById(R.id.spinner_service);
        // Position 1 is the second assistant entry; the assert reads the key it is stored under in
        // the host_pref file.
        service.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("google", launcher.getSharedPreferences("host_pref", Context.MODE_PRIVATE).getString("voice_assistant", null));

        // A fresh launcher has to select position 1 from the stored value alone, with the label
        // that goes with it.
        Spinner reopened = settings().findViewById(R.id.spinner_service);
        assertEquals(1, reopened.getSelectedItemPosition());
        assertEquals("Google Assistant", reopened.getSelectedItem());
    }

    @Test
    public void alexaLoginForAHeadsetNotSignedInOpensTheOnboarding() throws Exception {
        // Done first, before the headset state and the launcher exist, so this test's launcher
        // works against the reset state.
        VoiceTestSupport.clearSingletons(HubbleAlexaManager.class);
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The headset is switched on and given an id and a name in Util's preferences, and nothing
        // else is stored for it; commit writes them before the launcher is built.
        Util.getPreferences(app).edit().putString("wired_headphones_macid", "pulse_3")
                .putString("wired_headphones_name", "Pulse 3").commit();
        launcher = settings();
        launcher.findViewById(R.id.txt_login_to_amazon).performClick();

        // The looper is not idled after the click, so the onboarding start must happen inside the
        // click for next to be non-null.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AlexaStartInitialActivity.class.getName(), next.getComponent().getClassName());
    }
}
