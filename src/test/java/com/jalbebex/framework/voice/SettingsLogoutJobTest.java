/*
 * Logs out of Amazon from the app's Settings screen and checks that the stored Alexa tokens are
 * cleared. confirmLogout signs in, marks the app as signed in, binds the voice service, opens
 * Settings through the drawer and confirms the logout dialog. One test waits for the tokens to
 * clear and for the success toast. The other presses back at once and checks the access token
 * after Settings has been left.
 */
package com.jalbebex.framework.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;
import com.jalbebex.loop.util.LoopPreference;
import com.jalbebex.loop.ui.settings.SettingsFragment;
import com.jalbebex.loop.ui.signin.AccountTestSupport;
import com.jalbebex.loop.ui.signin.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log out of Amazon from the app's settings: the headset's tokens are gone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogoutJobTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Signed in to the app and to Alexa, Settings opened from the drawer, logout confirmed. */
    private LauncherActivity confirmLogout() throws Exception {
        VoiceTestSupport.signIn();
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        AccountTestSupport.bindVoiceService();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ListView) launcher.findViewById(com.jalbebex.loop.R.id.left_drawer)).performItemClick(null, 2, 2);
        shadowOf(launcher.getMainLooper()).idle();
        assertTrue(launcher.getFragmentManager().findFragmentById(com.jalbebex.loop.R.id.mainContainerLL) instanceof SettingsFragment);

        launcher.findViewById(R.id.rl_logout).performClick();
        // Only the most recent dialog is taken, so the logout click must be the last thing that
        // opens one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return launcher;
    }

    @Test
    public void logoutFromSettingsClearsTheTokens() throws Exception {
        VoiceCloudStandIn standIn = VoiceTestSupport.start();
        confirmLogout();
        // The token may be removed altogether or kept with an empty access token, and either one
        // passes.
        VoiceTestSupport.await(() -> VoiceTestSupport.storedToken() == null
                || VoiceTestSupport.storedToken().getAccessToken() == null);
        VoiceTestSupport.await(() -> app.getString(R.string.logout_success_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(VoiceTestSupport.storedToken() == null ? null : VoiceTestSupport.storedToken().getRefreshToken());
        standIn.stop();
    }

    @Test
    public void leavingSettingsBeforeTheLogoutAnswersStillLogsOut() throws Exception {
        VoiceCloudStandIn standIn = VoiceTestSupport.start();
        LauncherActivity launcher = confirmLogout();
        launcher.onBackPressed();
        shadowOf(launcher.getMainLooper()).idle();
        // An empty back stack shows that Settings was left before the token is checked.
        assertEquals(0, launcher.getFragmentManager().getBackStackEntryCount());
        assertNull(VoiceTestSupport.storedToken() == null ? null : VoiceTestSupport.storedToken().getAccessToken());
        standIn.stop();
    }
}
