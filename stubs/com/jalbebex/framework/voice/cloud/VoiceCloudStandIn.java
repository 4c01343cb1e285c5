// Stand-in for the voice cloud (its events/directives endpoints and its token endpoint), which
// this machine lacks. It is a small HTTP/1.1 server on 127.0.0.1 that the app reaches through
// the "pref_avs_url" (and "pref_token_url") settings. It keeps every event it receives, answers
// Recognize with a Speak directive whose audio is the caller's own recorded speech (16 kHz mono
// PCM, sent back as WAV) followed by the directives queued for it by whoever runs it, pushes
// directives on the open downchannel, answers other events with 204, and issues access tokens
// for refresh tokens and for sign-in authorization codes. It gives the codes to the sign-in
// (/ap/oa) and takes each once; it serves only the access tokens it issued, until they expire,
// and refreshes only the refresh tokens it issued. Run standalone with:
// java ... VoiceCloudStandIn [port]; then type lines
// "push <namespace> <name> <payload-json>" or "queue <namespace> <name> <payload-json>".
package com.jalbebex.framework.voice.cloud;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceCloudStandIn {

    private static final String BOUNDARY = "standin-boundary";
    private static final String MULTIPART_TYPE = "multipart/related; boundary=" + BOUNDARY + "; type=\"application/json\"";
    private static final int SAMPLE_RATE = 16000;

    private HttpServer mServer;
    private final List<JsonObject> mEvents = new ArrayList<>();
    private final List<JsonObject> mQueued = new ArrayList<>();
    private final Set<String> mRefreshTokens = new HashSet<>();
    private final Set<String> mCodes = new HashSet<>();
    /** Access token to the time it expires. */
    private final Map<String, Long> mAccessTokens = new ConcurrentHashMap<>();
    /**
     * The real token service sets the access token lifetime itself, and a client cannot change it;
     * here setTokenExpiry sets it for every token issued afterwards, and 0 or less gives tokens
     * that authorized already rejects.
     */
    private volatile long mTokenExpirySeconds = 3600;
    private volatile BlockingQueue<JsonObject> mDownchannel;
    private final AtomicInteger mCounter = new AtomicInteger();

    /**
     * Starts on 127.0.0.1; port 0 picks a free one. Returns the base URL for "pref_avs_url".
     */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/v20160207/events", this::handleEvent);
        mServer.createContext("/v20160207/directives", this::handleDownchannel);
        mServer.createContext("/auth/o2/token", this::handleToken);
        // Unlike the real sign-in, which is a page that returns the code through a redirect after
        // the user signs in, this path answers any request at once with a JSON body holding a
        // fresh code and checks no client, redirect address or user.
        mServer.createContext("/ap/oa", this::handleAuthorize);
        mServer.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        BlockingQueue<JsonObject> downchannel = mDownchannel;
        if (downchannel != null) {
            downchannel.offer(new JsonObject());
        }
        mServer.stop(0);
    }

    /**
     * How long the access tokens issued from now on last (3600 s unless set).
     */
    public void setTokenExpiry(long seconds) {
        mTokenExpirySeconds = seconds;
    }

    /**
     * Adds a directive to the next Recognize reply, after its Speak.
     */
    public synchronized void queue(String namespace, String name, JsonObject payload) {
        mQueued.add(directive(namespace, name, null, payload));
    }

    /**
     * Sends a directive on the downchannel now, or queues it for the next reply when no
     * downchannel is open.
     */
    public synchronized void push(String namespace, String name, JsonObject payload) {
        BlockingQueue<JsonObject> downchannel = mDownchannel;
        if (downchannel != null) {
            downchannel.offer(directive(namespace, name, null, payload));
        } else {
            queue(namespace, name, payload);
        }
    }

    public boolean isDownchannelOpen() {
        return mDownchannel != null;
    }

    /**
     * The "Namespace.Name" of every event received so far, in order.
     */
    public synchronized List<String> getEventNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject event : mEvents) {
            JsonObject header = event.getAsJsonObject("event").getAsJsonObject("header");
            names.add(header.get("namespace").getAsString() + "." + header.get("name").getAsString());
        }
        return names;
    }

    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(mEvents);
    }

    /**
     * Waits up to timeoutMs for an event named "Namespace.Name"; returns it or null.
     */
    public JsonObject waitForEvent(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (this) {
                List<String> names = getEventNames();
                int index = names.indexOf(name);
                if (index >= 0) {
                    return mEvents.get(index);
                }
                wait(50);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    // ---- payload builders for the directives a runner queues ---------------------------------

    public static JsonObject alert(String token, String type, String scheduledTime) {
        JsonObject payload = new JsonObject();
        payload.addProperty("token", token);
        payload.addProperty("type", type);
        payload.addProperty("scheduledTime", scheduledTime);
        return payload;
    }

    public static JsonObject token(String token) {
        JsonObject payload = new JsonObject();
        payload.addProperty("token", token);
        return payload;
    }

    public static JsonObject template(String type, String mainTitle, String subTitle) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("token", "card-" + UUID.randomUUID());
        JsonObject title = new JsonObject();
        title.addProperty("mainTitle", mainTitle);
        title.addProperty("subTitle", subTitle);
        payload.add("title", title);
        return payload;
    }

    public static JsonObject image(String url) {
        JsonObject source = new JsonObject();
        source.addProperty("url", url);
        JsonArray sources = new JsonArray();
        sources.add(source);
        JsonObject image = new JsonObject();
        image.add("sources", sources);
        return image;
    }

    // ---- handlers ----------------------------------------------------------------------------

    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = authorization == null || !authorization.startsWith("Bearer ") ? null
                : mAccessTokens.get(authorization.substring(7));
        if (expires == null || expires <= System.currentTimeMillis()) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return false;
        }
        return true;
    }

    private void handleEvent(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
        List<byte[][]> parts = splitMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        JsonObject event = null;
        byte[] audio = null;
        for (byte[][] part : parts) {
            String headers = new String(part[0], "UTF-8");
            if (headers.contains("name=\"metadata\"")) {
                event = JsonParser.parseString(new String(part[1], "UTF-8")).getAsJsonObject();
            } else if (headers.contains("name=\"audio\"")) {
                audio = part[1];
            }
        }
        if (event == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            mEvents.add(event);
            notifyAll();
        }
        JsonObject header = event.getAsJsonObject("event").getAsJsonObject("header");
        if (!"Recognize".equals(header.get("name").getAsString())) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        String dialogRequestId = header.get("dialogRequestId").getAsString();
        int n = mCounter.incrementAndGet();
        JsonObject speak = new JsonObject();
        speak.addProperty("url", "cid:speech-" + n);
        speak.addProperty("format", "AUDIO_MPEG");
        speak.addProperty("token", "speak-" + n);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeJsonPart(out, directive("SpeechSynthesizer", "Speak", dialogRequestId, speak));
        out.write(("--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\nContent-ID: <speech-" + n
                + ">\r\n\r\n").getBytes("UTF-8"));
        out.write(toWav(audio == null ? new byte[0] : audio));
        out.write("\r\n".getBytes("UTF-8"));
        synchronized (this) {
            for (JsonObject queued : mQueued) {
                queued.getAsJsonObject("directive").getAsJsonObject("header").addProperty("dialogRequestId", dialogRequestId);
                writeJsonPart(out, queued);
            }
            mQueued.clear();
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        exchange.getResponseHeaders().set("Content-Type", MULTIPART_TYPE);
        exchange.sendResponseHeaders(200, out.size());
        OutputStream response = exchange.getResponseBody();
        response.write(out.toByteArray());
        response.close();
    }

    private void handleDownchannel(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        mDownchannel = queue;
        exchange.getResponseHeaders().set("Content-Type", MULTIPART_TYPE);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            // Each part is followed at once by the next delimiter, so the client can tell a part
            // has ended without waiting for the next one.
            out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
            out.flush();
            while (true) {
                JsonObject directive = queue.poll(1, TimeUnit.SECONDS);
                if (mDownchannel != queue) {
                    break;
                }
                if (directive == null) {
                    continue;
                }
                if (directive.size() == 0) {
                    break;
                }
                out.write(("Content-Type: application/json; charset=UTF-8\r\n\r\n" + directive
                        + "\r\n--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the downchannel.
        } finally {
            if (mDownchannel == queue) {
                mDownchannel = null;
            }
            exchange.close();
        }
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        String form = new String(ByteStreams.toByteArray(exchange.getRequestBody()), "UTF-8");
        // Only grant_type, refresh_token and code are read from the form. The client_id and
        // client_secret that the real token endpoint requires are ignored, and so is redirect_uri,
        // so any caller holding a code or refresh token issued here gets an access token.
        String grantType = null, refreshToken = null, code = null;
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("grant_type")) {
                grantType = URLDecoder.decode(keyValue[1], "UTF-8");
            } else if (keyValue.length == 2 && keyValue[0].equals("refresh_token")) {
                refreshToken = URLDecoder.decode(keyValue[1], "UTF-8");
            } else if (keyValue.length == 2 && keyValue[0].equals("code")) {
                code = URLDecoder.decode(keyValue[1], "UTF-8");
            }
        }
        JsonObject answer = new JsonObject();
        synchronized (this) {
            // A code the sign-in was given is good once and brings a new refresh token.
            if ("authorization_code".equals(grantType) && mCodes.remove(code)) {
                refreshToken = "Atzr|" + UUID.randomUUID();
                mRefreshTokens.add(refreshToken);
            } else if (!"refresh_token".equals(grantType) || !mRefreshTokens.contains(refreshToken)) {
                answer.addProperty("error", "invalid_grant");
                sendJson(exchange, 400, answer);
                return;
            }
        }
        long expiresIn = mTokenExpirySeconds;
        String accessToken = "Atza|" + UUID.randomUUID();
        mAccessTokens.put(accessToken, System.currentTimeMillis() + expiresIn * 1000);
        answer.addProperty("access_token", accessToken);
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", expiresIn);
        sendJson(exchange, 200, answer);
    }

    /**
     * The sign-in page's answer when the user accepts: a new authorization code.
     */
    private void handleAuthorize(HttpExchange exchange) throws IOException {
        String code = "ANcode" + UUID.randomUUID();
        synchronized (this) {
            mCodes.add(code);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        sendJson(exchange, 200, answer);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static JsonObject directive(String namespace, String name, String dialogRequestId, JsonObject payload) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", namespace);
        header.addProperty("name", name);
        header.addProperty("messageId", UUID.randomUUID().toString());
        if (dialogRequestId != null) {
            header.addProperty("dialogRequestId", dialogRequestId);
        }
        JsonObject directive = new JsonObject();
        directive.add("header", header);
        directive.add("payload", payload);
        JsonObject wrapper = new JsonObject();
        wrapper.add("directive", directive);
        return wrapper;
    }

    private static void writeJsonPart(ByteArrayOutputStream out, JsonObject json) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
        out.write(json.toString().getBytes("UTF-8"));
        out.write("\r\n".getBytes("UTF-8"));
    }

    /**
     * The recorded speech as a 16 kHz mono 16-bit WAV; under a tenth of a second of speech, a
     * half-second 440 Hz tone answers instead.
     */
    static byte[] toWav(byte[] pcm) {
        if (pcm.length < SAMPLE_RATE / 5) {
            pcm = new byte[SAMPLE_RATE];
            for (int i = 0; i < SAMPLE_RATE / 2; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    /**
     * Each part as {headers, body}.
     */
    private static List<byte[][]> splitMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes();
        List<byte[][]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), headersStart);
            byte[] headers = new byte[headersEnd - headersStart];
            System.arraycopy(body, headersStart, headers, 0, headers.length);
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.add(new byte[][]{headers, content});
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        VoiceCloudStandIn standIn = new VoiceCloudStandIn();
        System.out.println("Voice cloud stand-in at " + standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split(" ", 4);
            if (words.length == 4 && (words[0].equals("push") || words[0].equals("queue"))) {
                JsonObject payload = JsonParser.parseString(words[3]).getAsJsonObject();
                if (words[0].equals("push")) {
                    standIn.push(words[1], words[2], payload);
                } else {
                    standIn.queue(words[1], words[2], payload);
                }
            }
            System.out.println(standIn.getEventNames());
        }
        standIn.stop();
    }
}
