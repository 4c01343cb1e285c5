/*
 * Checks where a cold start goes. launch asks the package manager for the app's launch intent,
 * checks that it is SplashActivity, builds that activity, and returns the activity it starts.
 * Signed out, that is the intro screen, whose pager and buttons are checked next. Signed in, with
 * the voice binder registered first, it is the launcher, which must show the device gallery
 * fragment.
 */
package com.jalbebex.loop.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.R;
import com.jalbebex.loop.ui.gallery.DeviceGalleryNewUIFragment;
import com.jalbebex.loop.util.LoopPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the intro when signed out and the gallery when signed in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Also checks that the test runs with LoopApplication, since the launch path depends on the
     * app's own setup.
     */
    private Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LoopApplication);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), main.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        // The splash must finish itself during setup; its single started intent is where the start
        // leads.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void signedOutStartShowsIntroWithLogInAndRegister() {
        Intent next = launch();
        assertEquals(LaunchScreenActivity.class.getName(), next.getComponent().getClassName());

        LaunchScreenActivity intro = Robolectric.buildActivity(LaunchScreenActivity.class, next).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // The intro pager has exactly four pages.
        assertEquals(4, pager.getAdapter().getCount());
        Button logIn = intro.findViewById(R.id.log_in);
        assertEquals(View.VISIBLE, logIn.getVisibility());

        logIn.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        ((Button) intro.findViewById(R.id.register)).performClick();
        // Both buttons are tried on the same intro, one after the other, and each must start its
        // own screen.
        assertEquals(RegisterActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInStartShowsGallery() {
        // The signed-in state and the voice binder must be in place before launch, which decides
        // the route inside the splash's setup.
        LoopPreference.get().setupCfg(RuntimeEnvironment.getApplication(), "SignInCfg", true);
        AccountTestSupport.bindVoiceService();
        Intent next = launch();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.mainContainerLL) instanceof DeviceGalleryNewUIFragment);
    }
}
