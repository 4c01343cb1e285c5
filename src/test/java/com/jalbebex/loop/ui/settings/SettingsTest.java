package com.jalbebex.loop.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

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

/** Job 7: turning privacy off in Settings asks first; confirming signs out, cancelling keeps it on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private LauncherActivity launcher;
    private CheckBox privacy;

    @Before
    public void openSettings() {
        Context app = RuntimeEnvironment.getApplication();
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        AccountTestSupport.bindVoiceService();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ListView) launcher.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.mainContainerLL) instanceof SettingsFragment);
        privacy = launcher.findViewById(R.id.check_box_privacy);
        privacy.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void confirmingPrivacyOffSignsOutToIntro() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LoopPreference.get().isSignedIn(launcher));
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        while (intro != null && !LaunchScreenActivity.class.getName().equals(intro.getComponent().getClassName())) {
            intro = shadowOf(launcher).getNextStartedActivity();
        }
        assertNotNull(intro);
        assertFalse(privacy.isChecked());
    }

    @Test
    public void cancellingKeepsPrivacyOnAndSignedIn() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(privacy.isChecked());
        assertTrue(LoopPreference.get().isSignedIn(launcher));
        assertFalse(launcher.isFinishing());
    }
}
