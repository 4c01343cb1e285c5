// Stand-in for the Amazon account sign-in page (a host this machine lacks). It is NOT the real
// service: the "user" on the page answers as set by setAnswer (accept by default). On accept it
// asks the sign-in service beside the token URL (its /ap/oa) for an authorization code and
// exchanges it at the token URL (grant_type=authorization_code), as the real sign-in does, so
// the code and the tokens come from the token server the app is pointed at.
package com.jalbebex.standin.signin;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AmazonSignIn {

    /**
     * What the user does on the sign-in page.
     */
    public enum Answer {ACCEPT, REFUSE, CANCEL}

    public interface Listener {
        void onSuccess(String accessToken, String refreshToken, long expiresInSeconds);

        void onError(Exception e);

        void onCancel();
    }

    private static volatile Answer sAnswer = Answer.ACCEPT;

    public static void setAnswer(Answer answer) {
        sAnswer = answer;
    }

    /**
     * Runs the sign-in on a background thread, as the page answers asynchronously.
     */
    public static void authorize(final String tokenUrl, final Listener listener) {
        final Answer answer = sAnswer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (answer) {
                    case REFUSE:
                        listener.onError(new SecurityException("access_denied: the user refused the sign-in"));
                        break;
                    case CANCEL:
                        listener.onCancel();
                        break;
                    default:
                        try {
                            String code = post(new URL(new URL(tokenUrl), "/ap/oa"), "response_type=code").get("code").getAsString();
                            JsonObject tokens = post(new URL(tokenUrl), "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8"));
                            listener.onSuccess(tokens.get("access_token").getAsString(),
                                    tokens.get("refresh_token").getAsString(),
                                    tokens.get("expires_in").getAsLong());
                        } catch (Exception e) {
                            listener.onError(e);
                        }
                        break;
                }
            }
        }).start();
    }

    private static JsonObject post(URL url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException(url.getPath() + " failed: HTTP " + status);
            }
            byte[] body = ByteStreams.toByteArray(connection.getInputStream());
            return new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
