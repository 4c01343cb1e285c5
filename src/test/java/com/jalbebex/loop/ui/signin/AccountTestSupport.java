/*
 * Shared helpers for the sign-in and settings tests. startServer starts an AccountServer on a free
 * port and points the app's server URL system properties at it, and stopServer, which must follow,
 * stops it and clears them. bindVoiceService lets activities bind the real VoiceService under
 * Robolectric. call, registerUser and login talk to the server over HttpURLConnection, so tests
 * can set up users and check passwords without going through the app's screens.
 */
package com.jalbebex.loop.ui.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.jalbebex.framework.voice.service.VoiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import accountserver.AccountServer;

/** Starts the account stand-in server on 127.0.0.1 and points the app's settings at it. */
public final class AccountTestSupport {

    private AccountTestSupport() {
    }

    public static AccountServer startServer() throws Exception {
        // Port 0 lets the system choose a free port; getUrl then gives the port that was really
        // bound.
        AccountServer server = new AccountServer(0);
        System.setProperty("loop.api_server_url", server.getUrl());
        System.setProperty("loop.consent_server_url", server.getUrl());
        return server;
    }

    /** Stops the server and points the app back at its default servers. */
    public static void stopServer(AccountServer server) {
        server.stop();
        System.clearProperty("loop.api_server_url");
        System.clearProperty("loop.consent_server_url");
    }

    /**
     * Lets the app's screens bind the real VoiceService: Robolectric hands bindService the binder
     * the service itself returns.
     */
    public static void bindVoiceService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VoiceService.class);
        VoiceService service = Robolectric.buildService(VoiceService.class, intent).create().get();
        // Robolectric answers later bindService calls for this component with the binder from
        // onBind, so the activities bind the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class),
                service.onBind(intent));
    }

    /** Sends one request straight to the server and returns its HTTP status. */
    public static int call(AccountServer server, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream. The body is read to the
        // end and dropped, and a null stream is skipped.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            while (in != null && in.read() >= 0) {
            }
        }
        return status;
    }

    public static void registerUser(AccountServer server, String name, String email, String password) throws Exception {
        // Both password fields get the same value, so the server's confirmation check always
        // passes here.
        call(server, "POST", "/v1/users/register.json", "{\"name\":\"" + name + "\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"password_confirmation\":\"" + password + "\"}");
    }

    /**
     * Gives 200 for a right login and password and 401 otherwise, which tests use to see which
     * password is in effect.
     */
    public static int login(AccountServer server, String login, String password) throws Exception {
        return call(server, "POST", "/v1/users/authentication_token.json",
                "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
    }
}
