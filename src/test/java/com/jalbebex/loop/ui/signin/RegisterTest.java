/*
 * Tests registration starting from the intro screen's register button, with a fresh AccountServer
 * for each test. Each test opens RegisterActivity with the intent the intro starts, fills every
 * field with matching passwords and accepted terms, and clicks create. Local refusals are checked
 * through toasts right away. Server results are polled with await: the launcher start, the api_key
 * and consent flag in preferences, or the e-mail error view. Logins sent straight to the server
 * show whether a user was really created.
 */
package com.jalbebex.loop.ui.signin;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbebex.loop.R;
import com.jalbebex.loop.util.LoopPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;

/** Register from the intro, against the account stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AccountTestSupport.stopServer(server);
    }

    /**
     * Builds RegisterActivity from the intent the register button starts, so any extras the intro
     * adds reach it.
     */
    private RegisterActivity openFromIntro() {
        LaunchScreenActivity intro = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        intro.findViewById(R.id.register).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void fill(RegisterActivity a, String name, String email, String password) {
        ((EditText) a.findViewById(R.id.et_reg_username)).setText(name);
        ((EditText) a.findViewById(R.id.et_reg_emailid)).setText(email);
        ((EditText) a.findViewById(R.id.et_reg_password)).setText(password);
        ((EditText) a.findViewById(R.id.et_reg_confirmpassword)).setText(password);
        ((CheckBox) a.findViewById(R.id.cb_reg_termsandconditions)).setChecked(true);
        // Every call submits, so each test sees the result of one create click.
        a.findViewById(R.id.btn_reg_createaccount).performClick();
    }

    @Test
    public void newAccountSignsInAndOpensGallery() throws Exception {
        RegisterActivity a = openFromIntro();
        fill(a, "alice_1", "alice@example.com", "Secret123");

        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(LoopPreference.get().isSignedIn(a));
        SharedPreferences sp = a.getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE);
        String apiKey = sp.getString("api_key", null);
        assertNotNull(apiKey);
        // The terms consent is posted with the new key.
        await(() -> sp.getBoolean(apiKey + "is_gdpr_update_state", false));
        assertEquals(200, AccountTestSupport.login(server, "alice@example.com", "Secret123"));
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() throws Exception {
        RegisterActivity a = openFromIntro();
        // With the e-mail empty, the toast appears right away and no activity starts. The 401 from
        // the server shows no user was created.
        fill(a, "alice_1", "", "Secret123");

        assertEquals(a.getString(R.string.reg_msg_please_fill_all_required_fields), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(401, AccountTestSupport.login(server, "alice_1", "Secret123"));
    }

    @Test
    public void nameChangedAwayFromThePasswordRegisters() throws Exception {
        RegisterActivity a = openFromIntro();
        // The name equals the password, so the screen refuses it with its own toast before any
        // request.
        fill(a, "Secret123", "alice@example.com", "Secret123");
        assertEquals(a.getString(R.string.invalidpasswordsusername), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_reg_username)).setText("alice_1");
        // After the name is changed, a second click registers. A toast count still at 1 shows that
        // this click raised no new toast.
        a.findViewById(R.id.btn_reg_createaccount).performClick();
        assertEquals("the second try is refused again", 1, ShadowToast.shownToastCount());

        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(200, AccountTestSupport.login(server, "alice@example.com", "Secret123"));
    }

    @Test
    public void takenEmailIsShownOnTheEmailField() throws Exception {
        // Bob is registered straight on the server. "bobby" differs from "bob", so the server's
        // duplicate check matches on the e-mail and answers 422, which the screen shows on the
        // e-mail error view.
        AccountTestSupport.registerUser(server, "bob", "bob@example.com", "Secret123");
        RegisterActivity a = openFromIntro();
        fill(a, "bobby", "bob@example.com", "Secret456");

        TextView emailError = a.findViewById(R.id.tv_reg_emailerr);
        // Both the visibility and the exact text are polled, because the error view may turn
        // visible before its text is set.
        await(() -> emailError.getVisibility() == View.VISIBLE
                && emailError.getText().toString().equals(a.getString(R.string.email_already_exist)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(LoopPreference.get().isSignedIn(a));
    }
}
