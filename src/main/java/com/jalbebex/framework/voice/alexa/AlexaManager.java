/*
 * Runs the client side of the voice-cloud protocol on three kinds of thread: events are posted one
 * at a time on a single-thread executor, the directives stream is read on its own thread, and
 * every parsed result is handed to the main thread. Both paths feed their multipart parts through
 * parseResponse and toItem into an AvsResponse, which dispatch then routes by item type. The
 * downchannel is governed by mDownchannel, mDownchannelOpen and a generation counter, which
 * together let a close or a restart stop an older stream and drop its late directives. The alert
 * and player callbacks are registered once, when the singleton is built, and feed their reports
 * back through sendEvent.
 */
package com.jalbebex.framework.voice.alexa;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlert;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.callbacks.AsyncCallback;
import com.jalbebex.framework.voice.alexa.data.DisplayCard;
import com.jalbebex.framework.voice.alexa.data.Event;
import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;
import com.jalbebex.framework.voice.alexa.interfaces.AvsResponse;
import com.jalbebex.framework.voice.alexa.interfaces.alerts.AvsDeleteAlertItem;
import com.jalbebex.framework.voice.alexa.interfaces.alerts.AvsSetAlertItem;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayAudioItem;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayRemoteItem;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.AvsBodyTemplate1Item;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.AvsBodyTemplate2Item;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.AvsListTemplate1Item;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.AvsRenderPlayerInfoItem;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.AvsWeatherTemplateItem;
import com.jalbebex.framework.voice.alexa.interfaces.speechsynthesizer.AvsSpeakItem;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the voice cloud. Events built by {@link Event} are posted as multipart requests
 * (a "metadata" JSON part and, for Recognize, an "audio" part of 16 kHz mono 16-bit PCM). The
 * directives that come back, in the reply or on the downchannel, are turned into AvsItems and
 * handed to their handlers: display cards to the display-card interface, SetAlert and DeleteAlert
 * to AlexaAlert, speech and audio to the UI-side manager's queue (a reply's AvsResponse goes to
 * the caller's callback, which queues it; the downchannel's audio is queued here). AlexaAlert's
 * callbacks and the audio player's callbacks send their events back.
 */
public class AlexaManager {

    private static final String TAG = "AlexaManager";

    /**
     * Preference (in Util.getPreferences) holding the voice cloud's base URL. Unset means the
     * default endpoint.
     */
    public static final String PREF_AVS_URL = "pref_avs_url";
    /**
     * getBaseUrl returns this when PREF_AVS_URL is unset; the paths below are appended directly,
     * so a stored URL ending in a slash would give a double slash.
     */
    public static final String DEFAULT_AVS_URL = "https://avs-alexa-na.amazon.com";
    /**
     * Events are POSTed here; the directives path below is fetched with the connection's default
     * GET method and then held open.
     */
    private static final String EVENTS_PATH = "/v20160207/events";
    private static final String DIRECTIVES_PATH = "/v20160207/directives";

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static AlexaManager mInstance;

    /**
     * The application context is kept, so the long-lived singleton holds no reference to whichever
     * component first asked for it.
     */
    private final Context mContext;
    /**
     * One worker thread, so events go out strictly in submission order, each waiting for the
     * previous reply; a PlaybackStarted queued before its PlaybackFinished is sent first.
     */
    private final ExecutorService mEventExecutor = Executors.newSingleThreadExecutor();
    /**
     * Results, callbacks and dispatch are posted through this handler, so they all run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    /**
     * The connection the current stream thread owns; the reader loop compares against it to learn
     * whether it has been closed or replaced. It is volatile because the stream thread reads it
     * while other threads change it.
     */
    private volatile HttpURLConnection mDownchannel;
    /**
     * True from startDownChannel until the stream ends or is closed; while it is set, further
     * start calls do nothing.
     */
    private volatile boolean mDownchannelOpen;
    /**
     * Raised on every start and every close, under the instance lock; a stream thread that finds a
     * different value after connecting gives up without publishing its connection.
     */
    private int mDownchannelGeneration;

    /**
     * Reached only through getInstance, so each callback is registered once per process.
     */
    private AlexaManager(Context context) {
        mContext = context.getApplicationContext();
        AlexaAlert.getInstance().addCallback(new AlertEventSender());
        AlexaAudioPlayer.getInstance(mContext).addCallback(new PlayerEventSender());
    }

    /**
     * The product id is not used; this form serves the callers that pass one.
     */
    public static AlexaManager getInstance(Context context, String productId) {
        return getInstance(context);
    }

    public static AlexaManager getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored once the instance
        // exists.
        if (mInstance == null) {
            synchronized (AlexaManager.class) {
                if (mInstance == null) {
                    mInstance = new AlexaManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Sends a Recognize event with the recorded audio (16 kHz mono 16-bit PCM, as the event
     * declares). The reply's directives are dispatched, then passed to the callback.
     */
    public void sendAudioRequest(byte[] audio, AsyncCallback<AvsResponse, Exception> callback) {
        // The audio becomes the second multipart part, after the event JSON.
        post(Event.getSpeechRecognizerEvent(), audio, callback);
    }

    /**
     * Sends any event JSON from {@link Event}. The callback may be null.
     */
    public void sendEvent(String event, AsyncCallback<AvsResponse, Exception> callback) {
        // With no audio, the request carries only the metadata part.
        post(event, null, callback);
    }

    /**
     * Opens the long-lived directives stream; directives pushed on it are dispatched as they
     * arrive.
     */
    public void startDownChannel() {
        // This also returns while a stream is still connecting, because the flag is set before the
        // thread starts.
        if (mDownchannelOpen) {
            return;
        }
        mDownchannelOpen = true;
        // The generation is captured under the lock, so a close that runs before the connection is
        // published can invalidate this stream.
        final int generation;
        synchronized (this) {
            generation = ++mDownchannelGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = openAuthorized(DIRECTIVES_PATH);
                    // A read timeout of zero waits without limit, because the stream may stay
                    // silent for a long time between directives.
                    connection.setReadTimeout(0);
                    // If a close (or a close followed by a new start) happened while connecting,
                    // the generations differ and the thread returns; the finally block then
                    // disconnects this connection and leaves the newer state untouched.
                    synchronized (AlexaManager.this) {
                        if (generation != mDownchannelGeneration) {
                            return;
                        }
                        mDownchannel = connection;
                    }
                    // The connection is published before this blocking call, so
                    // closeOpenDownchannel can disconnect it while it waits.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Downchannel refused: " + code);
                    }
                    Log.d(TAG, "Downchannel open");
                    MultipartReader reader = new MultipartReader(connection.getInputStream(),
                            getBoundary(connection.getContentType()));
                    MultipartReader.Part part;
                    List<MultipartReader.Part> pending = new ArrayList<>();
                    // A closed (or replaced) downchannel stops here; its late directives are dropped.
                    while ((part = reader.next()) != null && mDownchannel == connection) {
                        pending.add(part);
                        // A directive waits until the audio it names has arrived.
                        if (!attachmentsArrived(pending)) {
                            continue;
                        }
                        // Parsing runs on this thread; a parse error ends the stream through the
                        // catch below.
                        final AvsResponse response = parseResponse(pending);
                        pending = new ArrayList<>();
                        // Each group is dispatched separately on the main thread, in arrival
                        // order.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatch(response, true);
                            }
                        });
                    }
                } catch (Exception e) {
                    // No reconnect happens here; once the flags are cleared, startDownChannel can
                    // open a new stream.
                    Log.e(TAG, "Downchannel failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Flags are cleared only while this stream is still current. If opening failed
                    // before any connection existed, both values are null, so the flags reset and
                    // a later start can try again.
                    if (mDownchannel == connection) {
                        mDownchannelOpen = false;
                        mDownchannel = null;
                    }
                }
            }
        }, "AlexaDownchannel").start();
    }

    /**
     * Closes the directives stream, e.g. when the headset (and so the signed-in account) changes.
     * Returns at once: the stream's connection is disconnected and its thread ends with it.
     */
    public void closeOpenDownchannel() {
        final HttpURLConnection connection;
        // Under the lock the generation is raised first, so a stream still connecting will not
        // publish itself; clearing the field makes the reader loop's identity check fail.
        synchronized (this) {
            mDownchannelGeneration++;
            connection = mDownchannel;
            mDownchannelOpen = false;
            mDownchannel = null;
        }
        // Disconnecting runs on its own thread so the caller returns at once; it also ends the
        // stream thread's blocked read, which then exits through its catch and finally.
        if (connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }, "AlexaDownchannelClose").start();
        }
    }

    private String getBaseUrl() {
        // Read on every connection, so a changed preference applies to the next request while an
        // open stream keeps its old URL.
        return Util.getPreferences(mContext).getString(PREF_AVS_URL, DEFAULT_AVS_URL);
    }

    /**
     * A connection to the voice cloud's path, carrying the current headset's access token.
     */
    private HttpURLConnection openAuthorized(String path) throws IOException {
        // The token is fetched for each connection, so a changed headset or token applies from the
        // next request on.
        String token = TokenManager.getAccessTokenSync(mContext);
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private void post(final String event, final byte[] audio, final AsyncCallback<AvsResponse, Exception> callback) {
        if (callback != null) {
            // start runs on the caller's thread before the request is queued; success or failure
            // and complete follow later on the main thread.
            callback.start();
        }
        mEventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the executor thread until the whole reply is read, which holds back
                    // any later events.
                    final AvsResponse response = postNow(event, audio);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dispatch runs before success, so alerts and cards are handled before
                            // the callback sees the response.
                            dispatch(response, false);
                            if (callback != null) {
                                callback.success(response);
                                callback.complete();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Event failed: " + e);
                    // Every exception from connecting, writing, reading or parsing ends up here.
                    deliverFailure(callback, e);
                }
            }
        });
    }

    private AvsResponse postNow(String event, byte[] audio) throws IOException {
        HttpURLConnection connection = openAuthorized(EVENTS_PATH);
        // A random boundary per request, unlikely to occur inside the audio bytes.
        String boundary = "avs-" + UUID.randomUUID();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            OutputStream out = connection.getOutputStream();
            // The metadata part comes first; the audio, when present, follows as the second part.
            writePart(out, boundary, "metadata", "application/json; charset=UTF-8", event.getBytes("UTF-8"));
            if (audio != null) {
                writePart(out, boundary, "audio", "application/octet-stream", audio);
            }
            // The closing delimiter is the boundary with a trailing "--".
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            // This call sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // A 204 carries no directives, so an empty response is returned and the callback still
            // gets success.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return new AvsResponse();
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Voice cloud answered " + code + " to " + event.trim());
            }
            MultipartReader reader = new MultipartReader(connection.getInputStream(),
                    getBoundary(connection.getContentType()));
            List<MultipartReader.Part> parts = new ArrayList<>();
            MultipartReader.Part part;
            // Reads until the closing delimiter or the end of the body, so the whole reply is
            // collected before anything is parsed.
            while ((part = reader.next()) != null) {
                parts.add(part);
            }
            return parseResponse(parts);
        } finally {
            // Disconnects on every path, including 204 and errors.
            connection.disconnect();
        }
    }

    /**
     * Writes one part as "--boundary", a Content-Disposition line, a Content-Type line, a blank
     * line, the body, then CRLF; the next delimiter or the closing one follows straight after.
     */
    private static void writePart(OutputStream out, String boundary, String name, String type, byte[] body) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.write("\r\n".getBytes("UTF-8"));
    }

    /**
     * For example, "multipart/related; boundary=\"abc\"; type=application/json" splits at the
     * semicolons, the second parameter matches, and its quotes are stripped to give abc. A missing
     * header or parameter throws, which fails the request or ends the stream.
     */
    private static String getBoundary(String contentType) throws IOException {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) {
                    return param.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        throw new IOException("No multipart boundary in " + contentType);
    }

    private void deliverFailure(final AsyncCallback<AvsResponse, Exception> callback, final Exception e) {
        // With no callback, a failure is only logged by the caller.
        if (callback == null) {
            return;
        }
        // Mirrors the success path, running failure and then complete on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(e);
                callback.complete();
            }
        });
    }

    /**
     * Turns the JSON directive parts into AvsItems; binary parts are the audio the directives
     * name by "cid:" url. Unknown directives are logged and skipped.
     */
    AvsResponse parseResponse(List<MultipartReader.Part> parts) throws IOException {
        Map<String, byte[]> attachments = new HashMap<>();
        List<JsonObject> directives = new ArrayList<>();
        for (MultipartReader.Part part : parts) {
            String contentId = part.headers.get("content-id");
            if (contentId != null) {
                // The angle brackets are stripped, so "<abc>" is stored under abc and matches a
                // directive's "cid:abc".
                attachments.put(contentId.replace("<", "").replace(">", "").trim(), part.body);
            } else {
                // Every part without a Content-ID is taken as JSON wrapping a "directive" object.
                JsonObject json = JsonParser.parseString(new String(part.body, "UTF-8")).getAsJsonObject();
                directives.add(json.getAsJsonObject("directive"));
            }
        }
        AvsResponse response = new AvsResponse();
        // Items keep the order of their directives; those toItem turns into null are left out.
        for (JsonObject directive : directives) {
            AvsItem item = toItem(directive, attachments);
            if (item != null) {
                response.add(item);
            }
        }
        return response;
    }

    /**
     * Reports whether every cid a directive names has arrived among the parts so far; with no cid
     * urls, as for a SetAlert, it is true at once.
     */
    private static boolean attachmentsArrived(List<MultipartReader.Part> parts) throws IOException {
        List<String> ids = new ArrayList<>();
        List<String> wanted = new ArrayList<>();
        for (MultipartReader.Part part : parts) {
            String contentId = part.headers.get("content-id");
            if (contentId != null) {
                ids.add(contentId.replace("<", "").replace(">", "").trim());
                continue;
            }
            JsonObject payload = JsonParser.parseString(new String(part.body, "UTF-8")).getAsJsonObject()
                    .getAsJsonObject("directive").getAsJsonObject("payload");
            String url = getString(payload, "url");
            // Play directives hold their url under audioItem.stream rather than directly in the
            // payload.
            if (url == null && payload != null && payload.has("audioItem")) {
                url = getString(payload.getAsJsonObject("audioItem").getAsJsonObject("stream"), "url");
            }
            if (url != null && url.startsWith("cid:")) {
                wanted.add(url.replace("cid:", ""));
            }
        }
        // An empty wanted list passes, and a cid named twice needs only one matching part.
        return ids.containsAll(wanted);
    }

    private AvsItem toItem(JsonObject directive, Map<String, byte[]> attachments) throws IOException {
        JsonObject header = directive.getAsJsonObject("header");
        JsonObject payload = directive.getAsJsonObject("payload");
        String namespace = header.get("namespace").getAsString();
        String name = header.get("name").getAsString();
        // Optional fields come back as null through getString rather than throwing.
        String dialogReqId = getString(header, "dialogRequestId");
        String token = getString(payload, "token");
        // Cases are keyed on "namespace.name", e.g. "SpeechSynthesizer.Speak".
        switch (namespace + "." + name) {
            case "SpeechSynthesizer.Speak": {
                String cid = getString(payload, "url").replace("cid:", "");
                return new AvsSpeakItem(token, dialogReqId, cid, new ByteArrayInputStream(attachments.get(cid)));
            }
            case "AudioPlayer.Play": {
                String playBehavior = getString(payload, "playBehavior");
                JsonObject audioItem = payload.getAsJsonObject("audioItem");
                JsonObject stream = audioItem.getAsJsonObject("stream");
                String url = getString(stream, "url");
                String streamToken = getString(stream, "token");
                String audioItemId = getString(audioItem, "audioItemId");
                String expectedPreviousToken = getString(stream, "expectedPreviousToken");
                // A cid url means the audio came inside the reply and is wrapped from memory; any
                // other url is left to the player to stream.
                if (url.startsWith("cid:")) {
                    String cid = url.replace("cid:", "");
                    return new AvsPlayAudioItem(streamToken, dialogReqId, audioItemId,
                            new ByteArrayInputStream(attachments.get(cid)), expectedPreviousToken, playBehavior);
                }
                // Without a progressReport object both intervals stay 0.
                long delay = 0, interval = 0;
                if (stream.has("progressReport")) {
                    JsonObject report = stream.getAsJsonObject("progressReport");
                    delay = getLong(report, "progressReportDelayInMilliseconds");
                    interval = getLong(report, "progressReportIntervalInMilliseconds");
                }
                // The fifth argument is false only for playBehavior ENQUEUE; any other value, or
                // none, gives true. A missing offset is read as 0.
                return new AvsPlayRemoteItem(streamToken, dialogReqId, url, getLong(stream, "offsetInMilliseconds"),
                        !"ENQUEUE".equals(playBehavior), false, expectedPreviousToken, playBehavior, delay, interval, audioItemId);
            }
            case "Alerts.SetAlert":
                // Alert items are stamped with the device key and name current at parse time, so
                // they belong to the headset active then.
                return new AvsSetAlertItem(token, dialogReqId, getString(payload, "type"),
                        getString(payload, "scheduledTime"), getCurrentMacId(), getCurrentDeviceName());
            case "Alerts.DeleteAlert":
                return new AvsDeleteAlertItem(token, dialogReqId, getCurrentMacId(), getCurrentDeviceName());
            case "TemplateRuntime.RenderTemplate":
                // RenderTemplate covers several card layouts, chosen by the payload's "type".
                return toTemplateItem(payload, token, dialogReqId);
            case "TemplateRuntime.RenderPlayerInfo":
                return new AvsRenderPlayerInfoItem(token, dialogReqId, getString(payload, "audioItemId"),
                        mGson.fromJson(payload.get("content"), DisplayCard.CardContent.class),
                        mGson.<ArrayList<DisplayCard.CardControl>>fromJson(payload.get("controls"),
                                new TypeToken<ArrayList<DisplayCard.CardControl>>() {
                                }.getType()));
            default:
                // Returning null makes parseResponse skip the directive while keeping the others.
                Log.w(TAG, "Unhandled directive " + namespace + "." + name);
                return null;
        }
    }

    private AvsItem toTemplateItem(JsonObject payload, String token, String dialogReqId) {
        String type = getString(payload, "type");
        // The title and skill icon are shared by every layout, so they are parsed before the
        // switch.
        DisplayCard.CardTitle title = mGson.fromJson(payload.get("title"), DisplayCard.CardTitle.class);
        DisplayCard.CardImageStructure skillIcon = mGson.fromJson(payload.get("skillIcon"), DisplayCard.CardImageStructure.class);
        switch (type) {
            case "BodyTemplate1":
                return new AvsBodyTemplate1Item(token, dialogReqId, title, skillIcon, getString(payload, "textField"));
            case "BodyTemplate2":
                return new AvsBodyTemplate2Item(token, dialogReqId, title, skillIcon, getString(payload, "textField"),
                        mGson.fromJson(payload.get("image"), DisplayCard.CardImageStructure.class));
            case "ListTemplate1":
                return new AvsListTemplate1Item(token, dialogReqId, title, skillIcon,
                        mGson.<ArrayList<DisplayCard.CardListItem>>fromJson(payload.get("listItems"),
                                new TypeToken<ArrayList<DisplayCard.CardListItem>>() {
                                }.getType()));
            case "WeatherTemplate":
                return new AvsWeatherTemplateItem(token, dialogReqId, title, skillIcon, getString(payload, "currentWeather"),
                        getString(payload, "description"),
                        mGson.fromJson(payload.get("currentWeatherIcon"), DisplayCard.CardImageStructure.class),
                        mGson.fromJson(payload.get("highTemperature"), DisplayCard.CardWeatherTemparature.class),
                        mGson.fromJson(payload.get("lowTemperature"), DisplayCard.CardWeatherTemparature.class),
                        mGson.<ArrayList<DisplayCard.CardWeatherForecast>>fromJson(payload.get("weatherForecast"),
                                new TypeToken<ArrayList<DisplayCard.CardWeatherForecast>>() {
                                }.getType()));
            default:
                Log.w(TAG, "Unhandled template " + type);
                return null;
        }
    }

    /**
     * Gives null for a null object, a missing key or a JSON null; other primitives come back as
     * text, so 42 becomes "42".
     */
    private static String getString(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * A missing key or JSON null gives 0.
     */
    private static long getLong(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? 0 : element.getAsLong();
    }

    static String getCurrentMacId() {
        // The key of the device currently chosen in HubbleAlexaManager.
        return HubbleAlexaManager.getInstance().getCurrentDeviceKey();
    }

    private static String getCurrentDeviceName() {
        DeviceToken deviceToken = TokenManager.getDeviceToken(com.jalbebex.framework.voice.utils.BaseContext.getBaseContext());
        // Null when no device token is stored.
        return deviceToken == null ? null : deviceToken.getBtDeviceName();
    }

    /**
     * Hands each directive to its handler, in order. Runs on the main thread. A reply's audio
     * items reach the queue through the caller's callback; the downchannel's are queued here.
     */
    void dispatch(AvsResponse response, boolean fromDownchannel) {
        // Collects the Speak and remote Play items in their original order.
        AvsResponse audioItems = new AvsResponse();
        for (AvsItem item : response) {
            if (item instanceof AvsSetAlertItem) {
                // Alerts are handed over immediately, in directive order.
                AlexaAlert.getInstance().setAlert((AvsSetAlertItem) item);
            } else if (item instanceof AvsDeleteAlertItem) {
                AlexaAlert.getInstance().deleteAlert((AvsDeleteAlertItem) item);
            } else if (item instanceof AvsSpeakItem || item instanceof AvsPlayRemoteItem) {
                audioItems.add(item);
            } else {
                // Everything else is offered as a card; showDisplayCard ignores the types it does
                // not know.
                showDisplayCard(item);
            }
        }
        // A reply's collection is discarded here, and an empty one is never queued.
        if (fromDownchannel && !audioItems.isEmpty()) {
            HubbleAlexaManager.getInstance().handleAvsResponse(audioItems);
        }
    }

    private void showDisplayCard(AvsItem item) {
        HubbleAlexaManager.DisplayCardInterface cardInterface = HubbleAlexaManager.getInstance().getDisplayCardInterface();
        // With no display interface registered, cards are dropped.
        if (cardInterface == null) {
            return;
        }
        if (item instanceof AvsRenderPlayerInfoItem) {
            // Player info goes through its own method, with its own bundle layout.
            cardInterface.showRenderPlayerInfoTemplate(getPlayerInfoBundle((AvsRenderPlayerInfoItem) item),
                    Constants.RENDER_TYPE.PLAYER_INFO);
            return;
        }
        // The bundle keys below are the ones the display interface reads.
        Bundle bundle = new Bundle();
        Constants.RENDER_TYPE type;
        if (item instanceof AvsBodyTemplate2Item) {
            AvsBodyTemplate2Item card = (AvsBodyTemplate2Item) item;
            putTitle(bundle, card.getTitle());
            bundle.putString("description", card.getTextField());
            bundle.putString("image_url", getImageUrl(card.getImage()));
            type = Constants.RENDER_TYPE.BODY_TEMPLATE2;
        } else if (item instanceof AvsBodyTemplate1Item) {
            AvsBodyTemplate1Item card = (AvsBodyTemplate1Item) item;
            putTitle(bundle, card.getTitle());
            bundle.putString("description", card.getTextField());
            type = Constants.RENDER_TYPE.BODY_TEMPLATE1;
        } else if (item instanceof AvsListTemplate1Item) {
            AvsListTemplate1Item card = (AvsListTemplate1Item) item;
            putTitle(bundle, card.getTitle());
            bundle.putParcelableArrayList("list_items", card.getListItems());
            type = Constants.RENDER_TYPE.LIST_TEMPLATE1;
        } else if (item instanceof AvsWeatherTemplateItem) {
            AvsWeatherTemplateItem card = (AvsWeatherTemplateItem) item;
            putTitle(bundle, card.getTitle());
            bundle.putString("current_weather", card.getCurrentWeather());
            bundle.putString("description", card.getDescription());
            bundle.putString("image_url", getImageUrl(card.getCurrentWeatherIcon()));
            // Missing temperatures are stored as null strings rather than left out.
            bundle.putString("high_temperature", card.getHighTemperature() == null ? null : card.getHighTemperature().getTempValue());
            bundle.putString("low_temperature", card.getLowTemperature() == null ? null : card.getLowTemperature().getTempValue());
            bundle.putParcelableArrayList("forecast_list", card.getListWeatherForecast());
            type = Constants.RENDER_TYPE.WEATHER_TEMPLATE;
        } else {
            // Items that are not cards produce nothing.
            return;
        }
        cardInterface.showRenderTemplate(bundle, type);
    }

    private static void putTitle(Bundle bundle, DisplayCard.CardTitle title) {
        // A null title leaves both title keys absent.
        if (title != null) {
            bundle.putString("main_title", title.getMainTitle());
            bundle.putString("sub_title", title.getSubTitle());
        }
    }

    private static Bundle getPlayerInfoBundle(AvsRenderPlayerInfoItem item) {
        Bundle bundle = new Bundle();
        DisplayCard.CardContent content = item.getContent();
        // The audio item id is always stored; the content fields only when content is present.
        bundle.putString("audio_item_id", item.getAudioItemId());
        if (content != null) {
            bundle.putString("title", content.getTitle());
            bundle.putString("title_subtext1", content.getTitleSubtext1());
            bundle.putString("title_subtext2", content.getTitleSubtext2());
            bundle.putString("header", content.getHeader());
            bundle.putLong("media_length", content.getMediaLengthInMilliseconds());
            bundle.putString("image_url", getImageUrl(content.getArt()));
        }
        return bundle;
    }

    /**
     * The first source's url, or null when the card has no image.
     */
    static String getImageUrl(DisplayCard.CardImageStructure image) {
        // Gives null for a missing image, a missing source list or an empty one.
        if (image == null || image.getSources() == null || image.getSources().isEmpty()) {
            return null;
        }
        // Only the first source is used, whatever its size.
        return image.getSources().get(0).getUrl();
    }

    /**
     * Sends the Alerts events back as AlexaAlert reports them.
     */
    private class AlertEventSender implements AlexaAlert.Callback {
        @Override
        public void setAlertSucceeded(String token) {
            // Each alert event is sent with no callback, so a failed send is only logged.
            sendEvent(Event.getSetAlertSucceededEvent(token), null);
        }

        @Override
        public void deleteAlertSucceeded(String token) {
            sendEvent(Event.getDeleteAlertSucceededEvent(token), null);
        }

        @Override
        public void deleteAlertFailed(String token) {
            sendEvent(Event.getDeleteAlertFailedEvent(token), null);
        }

        @Override
        public void setAlertStarted(String token) {
            sendEvent(Event.getAlertStartedEvent(token), null);
        }

        @Override
        public void setAlertStopped(String token) {
            sendEvent(Event.getAlertStoppedEvent(token), null);
        }

        @Override
        public void alertEnterForeground(String token) {
            sendEvent(Event.getAlertEnteredForegroundEvent(token), null);
        }

        @Override
        public void alertEnterBackground(String token) {
            sendEvent(Event.getAlertEnteredBackgroundEvent(token), null);
        }
    }

    /**
     * Sends the SpeechSynthesizer and AudioPlayer events as the player reports progress.
     */
    private class PlayerEventSender implements AlexaAudioPlayer.Callback {
        @Override
        public void playerPrepared(AvsItem item) {
            // Playback events carry the player's offset read at the moment of the report, not the
            // one the directive gave.
            if (item instanceof AvsPlayAudioItem || item instanceof AvsPlayRemoteItem) {
                sendEvent(Event.getPlaybackStartedEvent(item.getToken(), AlexaAudioPlayer.getInstance(mContext).getAudioPlayerItemOffset()), null);
            } else if (item instanceof AvsSpeakItem) {
                sendEvent(Event.getSpeechStartedEvent(item.getToken()), null);
            }
        }

        @Override
        public void itemComplete(AvsItem item) {
            if (item instanceof AvsPlayAudioItem || item instanceof AvsPlayRemoteItem) {
                sendEvent(Event.getPlaybackFinishedEvent(item.getToken(), AlexaAudioPlayer.getInstance(mContext).getAudioPlayerItemOffset()), null);
            } else if (item instanceof AvsSpeakItem) {
                sendEvent(Event.getSpeechFinishedEvent(item.getToken()), null);
            }
        }

        @Override
        public void playerError(AvsItem item, Exception e) {
            // Only audio items report errors; a failing Speak sends nothing. The error type is
            // fixed, and a null message is sent as the text "null".
            if (item instanceof AvsPlayAudioItem || item instanceof AvsPlayRemoteItem) {
                sendEvent(Event.getPlaybackFailedEvent(item.getToken(), AlexaAudioPlayer.getInstance(mContext).getAudioPlayerItemOffset(),
                        String.valueOf(AlexaAudioPlayer.getInstance(mContext).getAudioPlayerState()),
                        "MEDIA_ERROR_UNKNOWN", String.valueOf(e.getMessage())), null);
            }
        }
    }
}
