/*
 * Exercises LoginActivity, ChangePasswordActivity and the drawer sign-out against a local
 * AccountServer. The server is started with one registered user before each test and stopped after
 * it. Screens are built with Robolectric and driven by filling their fields and clicking. Results
 * that come in after a click are polled with LooperTestSupport.await, while local checks are
 * asserted right after the click. Outcomes are read from started intents, toasts, error views,
 * LoopPreference's signed-in flag, the preferences file holding api_key, and logins sent straight
 * to the server.
 */
package com.jalbebex.loop.ui.signin;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.loop.R;
import com.jalbebex.loop.util.LoopPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;

/** Log in, forgot password, change password and sign out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new server per test, so users and tokens never carry over between tests.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountTestSupport.startServer();
        // The tests log in with either the name or the e-mail, because the server looks users up
        // by either, ignoring case.
        AccountTestSupport.registerUser(server, "carol", "carol@example.com", "Secret123");
    }

    @After
    public void tearDown() {
        // Clearing the URL properties here keeps later test classes from being pointed at a
        // stopped server.
        AccountTestSupport.stopServer(server);
    }

    private static SharedPreferences prefs() {
        // The file the app keeps api_key in, which the tests read directly to see what sign-in
        // stored or sign-out removed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE);
    }

    private static void type(LoginActivity a, String login, String password) {
        ((EditText) a.findViewById(R.id.et_login_username)).setText(login);
        ((EditText) a.findViewById(R.id.et_login_password)).setText(password);
    }

    /** Logs in through the log-in screen and returns the launcher intent it starts. */
    static Intent logIn(String login, String password) throws Exception {
        // Package-visible and static so that other tests in this package can reach a signed-in
        // state through the real log-in screen.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, login, password);
        a.findViewById(R.id.btn_login).performClick();
        // A one-element array lets the lambda store the intent it polls for. await keeps calling
        // it until some activity has been started.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void logInOpensGallery() throws Exception {
        Intent next = logIn("carol@example.com", "Secret123");
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LoopPreference.get().isSignedIn(RuntimeEnvironment.getApplication()));
        // The server's token is 16 random bytes written as two hex digits each, so a stored key of
        // 32 characters means the token was saved whole.
        assertEquals(32, prefs().getString("api_key", "").length());
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password is refused on the screen itself: the toast is checked with no waiting,
        // so no request is involved.
        type(a, "carol", "");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.reg_msg_please_fill_all_required_fields), ShadowToast.getTextOfLatestToast());

        // A wrong password does reach the server, which answers 401 with "Invalid login or
        // password"; the screen shows that message text unchanged in its error view.
        type(a, "carol", "Wrong999");
        a.findViewById(R.id.btn_login).performClick();
        TextView error = a.findViewById(R.id.tv_loginerr);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid login or password", error.getText().toString());
        assertFalse(LoopPreference.get().isSignedIn(a));
        // Null means neither attempt started any activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void offlineLogInAsksForConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees itself as offline, and the toast is checked
        // right after the click.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, "carol", "Secret123");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.enable_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(LoopPreference.get().isSignedIn(a));
    }

    @Test
    public void forgotPasswordSendsResetForKnownLoginOnly() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "carol" matches the registered name, so the server answers 200 and the sent toast
        // appears; the unknown e-mail gets 404 and the failure toast.
        type(a, "carol", "");
        a.findViewById(R.id.tv_forgot_password).performClick();
        await(() -> a.getString(R.string.forgot_password_sent).equals(ShadowToast.getTextOfLatestToast()));

        type(a, "nobody@example.com", "");
        a.findViewById(R.id.tv_forgot_password).performClick();
        await(() -> a.getString(R.string.forgot_password_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changePasswordChecksCurrentOneThenChangesIt() throws Exception {
        // Logging in stores the api_key, and the change-password request needs it; without it the
        // server answers 401 before looking at the passwords.
        logIn("carol", "Secret123");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText current = a.findViewById(R.id.et_current_password);
        ((EditText) a.findViewById(R.id.et_new_password)).setText("Newpass456");
        ((EditText) a.findViewById(R.id.et_confirm_new_password)).setText("Newpass456");

        TextView error = a.findViewById(R.id.tv_change_password_err);
        // The confirmation field then gets a different value, so the mismatch is caught on the
        // screen with no waiting, before any request.
        current.setText("Secret123");
        ((EditText) a.findViewById(R.id.et_confirm_new_password)).setText("Newpass457");
        a.findViewById(R.id.btn_change_password).performClick();
        assertEquals(a.getString(R.string.reg_msg_confirm_password), error.getText().toString());
        ((EditText) a.findViewById(R.id.et_confirm_new_password)).setText("Newpass456");

        // With matching new passwords but a wrong current one, the server answers 422 and its
        // message is shown as it is.
        current.setText("Wrong999");
        a.findViewById(R.id.btn_change_password).performClick();
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Current password is invalid", error.getText().toString());

        current.setText("Secret123");
        a.findViewById(R.id.btn_change_password).performClick();
        // The activity finishing marks success; the direct logins then show the server changed the
        // password (200 for the new one, 401 for the old one).
        await(a::isFinishing);
        assertEquals(200, AccountTestSupport.login(server, "carol", "Newpass456"));
        assertEquals(401, AccountTestSupport.login(server, "carol", "Secret123"));
    }

    @Test
    public void signOutFromDrawerReturnsToIntro() throws Exception {
        Intent next = logIn("carol", "Secret123");
        AccountTestSupport.bindVoiceService();
        // The launcher is started with the intent that logIn produced, after the voice binder is
        // registered.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        ListView drawer = launcher.findViewById(R.id.left_drawer);
        // Row 3 is "Sign out" (row 0 is the header).
        assertEquals(launcher.getString(R.string.drawer_sign_out),
                launcher.getString(((com.jalbebex.loop.ui.gallery.DrawerActionItem) drawer.getItemAtPosition(3)).getStringRes()));
        // Position 3 is clicked only after the assert above confirms it holds the sign-out item.
        drawer.performItemClick(null, 3, 3);

        Intent intro = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LaunchScreenActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertFalse(LoopPreference.get().isSignedIn(launcher));
        // Sign-out must remove api_key, not just clear the signed-in flag.
        assertNull(prefs().getString("api_key", null));
        // the voice service hears of it too
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The default of true makes the check fail if hubble_login was never written, not only if
        // it is still true; the idle above lets the voice-service side run first.
        assertFalse(launcher.getSharedPreferences("host_pref", android.content.Context.MODE_PRIVATE).getBoolean("hubble_login", true));
    }
}
