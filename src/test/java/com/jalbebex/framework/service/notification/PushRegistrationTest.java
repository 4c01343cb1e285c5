/*
 * Logs in against a local account server and follows the push registration that the login starts,
 * then signs out and follows the unregistration. setUp clears the LocalBroadcastManager singleton
 * and calls LoopApplication's private registerNotification by reflection. The test waits for the
 * api key and the app id to appear in shared preferences and proves that the server knows that id.
 * After sign-out it waits until the server answers 404 for the same id. Robolectric only records
 * started services, so both intent services are built and run by hand with their recorded intents.
 */
package com.jalbebex.framework.service.notification;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.R;
import com.jalbebex.loop.ui.signin.AccountTestSupport;
import com.jalbebex.loop.ui.signin.LauncherActivity;
import com.jalbebex.loop.ui.signin.LoginActivity;
import com.jalbebex.loop.ui.signin.SignInUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import accountserver.AccountServer;

/** A log-in registers the app for push; the app id is kept, and sign-out unregisters it. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    /**
     * Started fresh in setUp and stopped in tearDown, and holds the registered user "dave".
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process-wide singleton that outlives the Application of an
        // earlier test; drop it and let this test's application register its receivers again.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // The method is private, so it is reached by reflection, and calling it after the reset
        // binds the receivers to the new LocalBroadcastManager.
        Method register = LoopApplication.class.getDeclaredMethod("registerNotification");
        register.setAccessible(true);
        register.invoke(RuntimeEnvironment.getApplication());
        server = AccountTestSupport.startServer();
        AccountTestSupport.registerUser(server, "dave", "dave@example.com", "Secret123");
    }

    @After
    public void tearDown() {
        AccountTestSupport.stopServer(server);
    }

    /**
     * Drains the started-service queue until an intent for cls appears. Intents for other services
     * are consumed and lost along the way, and the test fails if the queue runs dry first.
     */
    private static Intent nextService(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    @Test
    public void logInRegistersAppAndStoresAppIdThenSignOutUnregisters() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText("dave");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("Secret123");
        login.findViewById(R.id.btn_login).performClick();

        SharedPreferences sp = login.getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE);
        // The key is polled because it may not be written yet when performClick returns.
        await(() -> sp.getString("api_key", null) != null);
        Intent register = nextService(RegistrationIntentService.class);
        assertNotNull(register.getParcelableExtra("gcm_mananger_app_info"));
        // onHandleIntent is called directly with the recorded intent, as nothing would run it
        // otherwise.
        Robolectric.buildService(RegistrationIntentService.class, register).create().get().onHandleIntent(register);
        await(() -> sp.getInt("long_push_notification_app_id", -1) != -1);
        int appId = sp.getInt("long_push_notification_app_id", -1);
        String apiKey = sp.getString("api_key", null);
        // A 200 for this id shows that the server holds the app profile the registration created.
        assertEquals(200, AccountTestSupport.call(server, "POST", "/v1/apps/" + appId
                + "/register_notifications.json?api_key=" + apiKey + "&registration_id=x", null));

        AccountTestSupport.bindVoiceService();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Signing out is expected to queue UnregistrationIntentService carrying the app id stored
        // above.
        SignInUtil.signOutAndClearDevices(launcher, true);
        Intent unregister = nextService(UnregistrationIntentService.class);
        assertEquals(appId, unregister.getIntExtra("gcm_mananger_app_id", -1));
        Robolectric.buildService(UnregistrationIntentService.class, unregister).create().get().onHandleIntent(unregister);
        // The app profile is gone from the server once the DELETE has been answered.
        await(() -> {
            // A lambda cannot throw the checked exception of call, so it is rethrown unchecked and
            // fails the await.
            try {
                return AccountTestSupport.call(server, "POST", "/v1/apps/" + appId
                        + "/register_notifications.json?api_key=" + apiKey + "&registration_id=x", null) == 404;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
