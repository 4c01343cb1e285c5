/*
 * Looks up, and renews when needed, the access token of the headset that AlexaManager reports as
 * current, from a JSON map of MAC id to DeviceToken kept in the shared preferences. getAccessToken
 * runs getAccessTokenSync on a new thread and posts the result to the main thread.
 * getAccessTokenSync reads the map, calls refresh once the stored expiry time has passed, and
 * writes the whole map back. clearTokens edits the same map under the same class lock, so a
 * sign-out and a refresh cannot interleave their read-modify-write of the preference.
 */
package com.jalbebex.framework.voice.alexa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.utility.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Gives the access token of the headset in use, from the "pref_device_tokens_map" preference
 * (MAC to DeviceToken). An expired token is first refreshed with its refresh token at the token
 * URL and the new pair is stored back.
 */
public class TokenManager {

    private static final String TAG = "TokenManager";
    /**
     * Preference key that can override the token endpoint; refresh falls back to DEFAULT_TOKEN_URL
     * when it is unset.
     */
    public static final String PREF_TOKEN_URL = "pref_token_url";
    public static final String DEFAULT_TOKEN_URL = "https://api.amazon.com/auth/o2/token";
    /**
     * Holds the whole MAC-to-DeviceToken map as one Gson JSON string, which is rewritten in full
     * on every change.
     */
    private static final String PREF_TOKENS_MAP = "pref_device_tokens_map";

    public interface TokenCallback {
        void onSuccess(String token);

        void onFailure(Throwable e);
    }

    /**
     * Runs off the main thread; the callback comes back on the main thread.
     */
    public static void getAccessToken(final Context context, final TokenCallback callback) {
        // Created on the calling thread but bound to the main looper, so both callbacks run on the
        // main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = getAccessTokenSync(context);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(token);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocking form for network threads. Throws when the headset in use has no stored token.
     */
    public static synchronized String getAccessTokenSync(Context context) throws IOException {
        String macId = AlexaManager.getCurrentMacId();
        HashMap<String, DeviceToken> map = getTokenMap(context);
        // A null current MAC id is treated like a missing entry, so both cases end in the "Not
        // signed in" IOException below.
        DeviceToken deviceToken = macId == null ? null : map.get(macId);
        if (deviceToken == null || TextUtils.isEmpty(deviceToken.getAccessToken())) {
            throw new IOException("Not signed in for " + macId);
        }
        Long expires = deviceToken.getTokenExpires();
        // An expiry of null or 0 counts as unknown, and the stored token is returned unchanged.
        // Any other expiry at or before the current time in ms triggers a refresh first.
        if (expires != null && expires > 0 && expires <= System.currentTimeMillis()) {
            refresh(context, deviceToken);
            // refresh changed deviceToken in place, and the map holds that same object. The map is
            // then serialised whole and saved with apply(), which writes in the background. A
            // failed refresh throws before this point, so nothing is saved.
            map.put(macId, deviceToken);
            Util.getPreferences(context).edit().putString(PREF_TOKENS_MAP, new Gson().toJson(map)).apply();
        }
        return deviceToken.getAccessToken();
    }

    /**
     * Logout: forgets the current headset's tokens. Fails when no headset is known.
     */
    public static void clearTokens(Context context, TokenCallback callback) {
        String macId = AlexaManager.getCurrentMacId();
        // Reports the failure through the callback, on the calling thread, instead of throwing.
        if (macId == null) {
            callback.onFailure(new IOException("No headset to sign out"));
            return;
        }
        synchronized (TokenManager.class) {
            HashMap<String, DeviceToken> map = getTokenMap(context);
            DeviceToken deviceToken = map.get(macId);
            if (deviceToken != null) {
                // The entry stays in the map with its tokens cleared and logged-in set to false;
                // getAccessTokenSync then finds no access token and throws.
                deviceToken.setAccessToken(null);
                deviceToken.setRefreshToken(null);
                deviceToken.setTokenExpires(0L);
                deviceToken.setLoggedInState(false);
                // commit() writes synchronously, so the cleared tokens are stored before
                // onSuccess(null) is called.
                Util.getPreferences(context).edit().putString(PREF_TOKENS_MAP, new Gson().toJson(map)).commit();
            }
        }
        // Also reached when the headset had no entry, since there was nothing to clear.
        callback.onSuccess(null);
    }

    public static DeviceToken getDeviceToken(Context context) {
        String macId = AlexaManager.getCurrentMacId();
        return macId == null ? null : getTokenMap(context).get(macId);
    }

    /**
     * Each call deserialises a fresh map, so edits to it persist only when written back to
     * PREF_TOKENS_MAP. A missing or empty preference, or JSON that Gson reads as null, gives an
     * empty map instead of null.
     */
    public static HashMap<String, DeviceToken> getTokenMap(Context context) {
        String json = Util.getPreferences(context).getString(PREF_TOKENS_MAP, "");
        HashMap<String, DeviceToken> map = TextUtils.isEmpty(json) ? null
                : new Gson().<HashMap<String, DeviceToken>>fromJson(json, new TypeToken<HashMap<String, DeviceToken>>() {
        }.getType());
        return map == null ? new HashMap<String, DeviceToken>() : map;
    }

    private static void refresh(Context context, DeviceToken deviceToken) throws IOException {
        SharedPreferences pref = Util.getPreferences(context);
        HttpURLConnection connection = (HttpURLConnection) new URL(pref.getString(PREF_TOKEN_URL, DEFAULT_TOKEN_URL)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(("grant_type=refresh_token&refresh_token="
                + URLEncoder.encode(String.valueOf(deviceToken.getRefreshToken()), "UTF-8")).getBytes("UTF-8"));
        out.close();
        // getResponseCode sends the request and waits for the reply. Any status other than 200
        // closes the error stream, disconnects and throws with that code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            InputStream err = connection.getErrorStream();
            if (err != null) {
                err.close();
            }
            connection.disconnect();
            throw new IOException("Token refresh refused: " + code);
        }
        InputStream in = connection.getInputStream();
        byte[] body = ByteStreams.toByteArray(in);
        in.close();
        JsonObject json = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
        deviceToken.setAccessToken(json.get("access_token").getAsString());
        // A reply without refresh_token keeps the previous one for the next refresh.
        if (json.has("refresh_token")) {
            deviceToken.setRefreshToken(json.get("refresh_token").getAsString());
        }
        // expires_in is in seconds; for example, 3600 stores the current time plus 3,600,000 ms as
        // the new expiry.
        deviceToken.setTokenExpires(System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000);
        Log.d(TAG, "Access token refreshed");
    }
}
