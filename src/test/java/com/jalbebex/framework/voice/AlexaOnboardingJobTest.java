/*
 * Walks the Alexa onboarding screens in order and, separately, a refused Amazon sign-in. Each
 * screen is built on its own with Robolectric, and awaitScreen waits until that screen has asked
 * for the next one. The chain is therefore checked link by link instead of by launching the
 * recorded intents. The stored token is checked along the way: logged in with an access token
 * after sign-in, and given a locale after the language screen.
 */
package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RadioGroup;

import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.loop.ui.signin.AccountTestSupport;
import com.jalbebex.standin.signin.AmazonSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alexa sign-in from the onboarding screens through language, location and permissions to success; and a refused sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AlexaOnboardingJobTest {
    private Application app;
    private VoiceCloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = VoiceTestSupport.start();
        // language screen talks to the bound voice service
        AccountTestSupport.bindVoiceService();
    }

    @After
    public void tearDown() {
        // The refusal test changes AmazonSignIn's answer, which outlives a single test, so ACCEPT
        // is restored for the next one.
        AmazonSignIn.setAnswer(AmazonSignIn.Answer.ACCEPT);
        standIn.stop();
    }

    /**
     * On each poll it drains every started activity and keeps the last one whose class matches,
     * discarding the rest. The one-slot array lets the lambda hand what it found back out.
     */
    private Intent awaitScreen(Class<?> screen) throws InterruptedException {
        final Intent[] found = new Intent[1];
        VoiceTestSupport.await(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void signInThroughOnboardingToSuccess() throws Exception {
        AlexaStartInitialActivity initial = Robolectric.buildActivity(AlexaStartInitialActivity.class).setup().get();
        initial.findViewById(R.id.alexa_login_amazon).performClick();
        awaitScreen(AlexaStartFinalActivity.class);
        assertTrue(VoiceTestSupport.storedToken().isLoggedInState());
        assertFalse(TextUtils.isEmpty(VoiceTestSupport.storedToken().getAccessToken()));

        AlexaStartFinalActivity2 things = Robolectric.buildActivity(AlexaStartFinalActivity2.class).setup().get();
        shadowOf(things).clickMenuItem(R.id.alexa_start_login);
        awaitScreen(AlexaSelectLanguageActivity.class);

        AlexaSelectLanguageActivity language = Robolectric.buildActivity(AlexaSelectLanguageActivity.class).setup().get();
        ((RadioGroup) language.findViewById(R.id.myRadioGroup)).check(R.id.uk);
        ((Button) language.findViewById(R.id.btn_continue)).performClick();
        awaitScreen(AlexaSetLocationActivity.class);
        // Choosing the UK button stores the en-GB locale before the location screen opens.
        assertEquals("en-GB", VoiceTestSupport.storedToken().getLocaleCode());

        AlexaSetLocationActivity location = Robolectric.buildActivity(AlexaSetLocationActivity.class).setup().get();
        shadowOf(location).clickMenuItem(R.id.alexa_start_skip);
        awaitScreen(ShowPermissionsActivity.class);

        // Both permissions are granted before the screen is built, so the allow click runs on a
        // device that already holds them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShowPermissionsActivity permissions = Robolectric.buildActivity(ShowPermissionsActivity.class).setup().get();
        permissions.findViewById(R.id.permissions_allow).performClick();
        awaitScreen(AlexaStartSuccessActivity.class);
    }

    @Test
    public void refusedSignInStaysOnTheFirstScreen() throws Exception {
        AmazonSignIn.setAnswer(AmazonSignIn.Answer.REFUSE);
        AlexaStartInitialActivity initial = Robolectric.buildActivity(AlexaStartInitialActivity.class).setup().get();
        Button login = initial.findViewById(R.id.alexa_login_amazon);
        login.performClick();
        // The button is disabled while sign-in runs, and its re-enabling after the refusal is the
        // signal the test waits for.
        assertFalse(login.isEnabled());
        VoiceTestSupport.await(login::isEnabled);
        // After the refusal no screen was started, the first screen is still open and no token was
        // stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(initial.isFinishing());
        assertNull(VoiceTestSupport.storedToken());
    }
}
