/*
 * Stand-in for the account REST server (Config.getApiServerUrl() and the user_consents host),
 * which this machine lacks. It is a small working HTTP server that keeps users, their consents
 * and their registered apps in memory, checks passwords, and answers the requests AccountManager,
 * AppManager and RegisterActivity send, in the {status, message, code, data} envelope that
 * HubbleResponse parses (status is the HTTP code):
 *
 *   POST   /v1/users/register.json                {name,email,password,password_confirmation}
 *   POST   /v1/users/authentication_token.json    {login,password}      (login: name or e-mail)
 *   GET    /v1/users/me.json?api_key=K
 *   POST   /v1/users/me/change_password.json?api_key=K {current_password,password,password_confirmation}
 *   POST   /v1/users/forgot_password.json         {login}
 *   GET    /v4/users/exist?login=X                data "true" when the name or e-mail is taken
 *   POST   /v6/user_consents?api_key=K            [{feature,consent}] -> the user's consents array
 *   POST   /v1/apps/register.json?api_key=K       {name,device_code,software_version}
 *   POST   /v1/apps/ID/register_notifications.json?api_key=K&notification_type=..&registration_id=..&app_unique_id=..&cert_type=..
 *   DELETE /v1/apps/ID/unregister.json?api_key=K
 * (The v4 register and authentication_token paths, used when e-mail verification is on, are
 * served like the v1 ones.)
 *
 * Run: java accountserver.AccountServer [PORT]; the app uses it when the system properties
 * loop.api_server_url and loop.consent_server_url are set to http://127.0.0.1:PORT.
 */
package accountserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {

    private static final Pattern APP_PATH = Pattern.compile("/v1/apps/(\\d+)/(register_notifications|unregister)\\.json");

    static class User {
        int id;
        String name, email, password, token, registrationId;
        final JsonArray consents = new JsonArray();
    }

    static class App {
        int id, userId;
        String name, deviceCode, softwareVersion, registrationId, notificationType, appUniqueId, certType;
    }

    private final HttpServer mServer;
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<Integer, App> mApps = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextUserId = 1;
    private int mNextAppId = 1;

    public AccountServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL to set as loop.api_server_url and loop.consent_server_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Result of one request: HTTP status plus the body to send. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply envelope(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.addProperty("code", status);
        if (data != null) {
            o.add("data", data);
        }
        return new Reply(status, o.toString());
    }

    private static Reply error(int status, String message) {
        return envelope(status, message, null);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = readBody(ex.getRequestBody());
            synchronized (this) {
                reply = route(method, path, query, body);
            }
        } catch (RuntimeException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, String body) {
        if ("POST".equals(method) && (path.equals("/v1/users/register.json") || path.equals("/v4/users/register"))) {
            return register(json(body));
        }
        if ("POST".equals(method) && (path.equals("/v1/users/authentication_token.json")
                || path.equals("/v4/users/authentication_token"))) {
            return authenticate(json(body));
        }
        if ("GET".equals(method) && path.equals("/v4/users/exist")) {
            String login = q.get("login");
            return envelope(200, "ok", new JsonPrimitive(String.valueOf(login != null && findByLogin(login) != null)));
        }
        if ("POST".equals(method) && path.equals("/v1/users/forgot_password.json")) {
            User user = findByLogin(str(json(body), "login"));
            if (user == null) {
                return error(404, "User not found");
            }
            return envelope(200, "ok", new JsonPrimitive("Reset password instructions sent to " + user.email));
        }

        // Everything below acts for the user whose api_key is given.
        User user = findByToken(q.get("api_key"));
        if (user == null) {
            return error(401, "Invalid api_key");
        }
        if ("GET".equals(method) && path.equals("/v1/users/me.json")) {
            return envelope(200, "ok", userData(user, false));
        }
        if ("POST".equals(method) && path.equals("/v1/users/me/change_password.json")) {
            return changePassword(user, json(body));
        }
        if ("POST".equals(method) && path.equals("/v6/user_consents")) {
            for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
                JsonObject consent = e.getAsJsonObject();
                consent.addProperty("user_id", user.id);
                user.consents.add(consent);
            }
            return new Reply(200, user.consents.toString());
        }
        if ("POST".equals(method) && path.equals("/v1/apps/register.json")) {
            JsonObject b = json(body);
            App app = new App();
            app.id = mNextAppId++;
            app.userId = user.id;
            app.name = str(b, "name");
            app.deviceCode = str(b, "device_code");
            app.softwareVersion = str(b, "software_version");
            mApps.put(app.id, app);
            return envelope(200, "App registered", appData(app));
        }
        Matcher m = APP_PATH.matcher(path);
        if (m.matches()) {
            App app = mApps.get(Integer.parseInt(m.group(1)));
            if (app == null || app.userId != user.id) {
                return error(404, "App not found");
            }
            if ("POST".equals(method) && m.group(2).equals("register_notifications")) {
                if (q.get("registration_id") == null) {
                    return error(422, "registration_id is required");
                }
                app.registrationId = q.get("registration_id");
                app.notificationType = q.get("notification_type");
                app.appUniqueId = q.get("app_unique_id");
                app.certType = q.get("cert_type");
                return envelope(200, "Notifications registered", appData(app));
            }
            if ("DELETE".equals(method) && m.group(2).equals("unregister")) {
                mApps.remove(app.id);
                return envelope(200, "ok", new JsonPrimitive("App " + app.id + " unregistered"));
            }
        }
        return error(404, "No route for " + method + " " + path);
    }

    private Reply register(JsonObject b) {
        String name = str(b, "name");
        String email = str(b, "email");
        String password = str(b, "password");
        String confirmation = str(b, "password_confirmation");
        if (isEmpty(name) || isEmpty(email) || isEmpty(password)) {
            return error(400, "name, email and password are required");
        }
        if (confirmation != null && !confirmation.equals(password)) {
            return error(422, "Password confirmation doesn't match Password");
        }
        if (name.equalsIgnoreCase(password)) {
            return error(422, "Password and username should not be same");
        }
        for (User u : mUsers.values()) {
            if (u.name.equalsIgnoreCase(name)) {
                return error(422, "Validation failed: username already exists");
            }
            if (u.email.equalsIgnoreCase(email)) {
                return error(422, "Validation failed: email already exists");
            }
        }
        User user = new User();
        user.id = mNextUserId++;
        user.name = name;
        user.email = email;
        user.password = password;
        user.token = newToken();
        user.registrationId = newToken().substring(0, 12);
        mUsers.put(user.id, user);
        return envelope(200, "User registered", userData(user, true));
    }

    private Reply authenticate(JsonObject b) {
        User user = findByLogin(str(b, "login"));
        if (user == null || !user.password.equals(str(b, "password"))) {
            return error(401, "Invalid login or password");
        }
        JsonObject data = new JsonObject();
        data.addProperty("authentication_token", user.token);
        data.addProperty("unique_registration_id", user.registrationId);
        return envelope(200, "ok", data);
    }

    private Reply changePassword(User user, JsonObject b) {
        String current = str(b, "current_password");
        String password = str(b, "password");
        if (current == null || !current.equals(user.password)) {
            return error(422, "Current password is invalid");
        }
        if (isEmpty(password) || !password.equals(str(b, "password_confirmation"))) {
            return error(422, "Password confirmation doesn't match Password");
        }
        user.password = password;
        return envelope(200, "Password changed", userData(user, false));
    }

    private JsonObject userData(User user, boolean withToken) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("name", user.name);
        data.addProperty("email", user.email);
        // A registration that signs in at once answers the token; the other answers carry the
        // registration id instead.
        if (withToken) {
            data.addProperty("authentication_token", user.token);
        } else {
            data.addProperty("unique_registration_id", user.registrationId);
        }
        return data;
    }

    private static JsonObject appData(App app) {
        JsonObject data = new JsonObject();
        data.addProperty("id", app.id);
        data.addProperty("name", app.name);
        data.addProperty("device_code", app.deviceCode);
        data.addProperty("software_version", app.softwareVersion);
        data.addProperty("registration_id", app.registrationId);
        data.addProperty("notification_type", app.notificationType);
        if (app.registrationId != null) {
            data.addProperty("sns_endpoint", "push:" + app.notificationType + ":" + app.certType + ":" + app.registrationId);
        }
        return data;
    }

    private User findByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (User u : mUsers.values()) {
            if (u.name.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login)) {
                return u;
            }
        }
        return null;
    }

    private User findByToken(String token) {
        if (token == null) {
            return null;
        }
        for (User u : mUsers.values()) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private String newToken() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JsonObject json(String body) {
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Account server at " + server.getUrl());
    }
}
