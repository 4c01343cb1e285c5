/*
 * Produces the JSON strings for voice service event messages, with one static factory per event
 * kind. Each factory fills a new Builder with a header namespace, a header name, a fresh message
 * id and the payload fields that kind needs. Builder.build then wraps the SpeechEvent and an
 * optional context list in an EventWrapper, which Gson turns into text with a trailing newline.
 * The Recognize, SynchronizeState and PlaybackController events also attach a context list.
 * getContext assembles that list at call time from state read through HubbleAlexaManager and
 * AlexaAlert, so nothing carries over between calls.
 */
package com.jalbebex.framework.voice.alexa.data;

import android.util.Log;

import com.google.gson.Gson;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlert;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Event {

    private static final String TAG = "AlexaEvent";
    /**
     * Header namespaces, used by both events and context entries. NAMESPACE_NOTIFICATIONS is
     * public, so code outside this class can refer to it.
     */
    private static final String NAMESPACE_ALERTS = "Alerts";
    private static final String NAMESPACE_SPEECH_REC = "SpeechRecognizer";
    private static final String NAMESPACE_SPEECH_SYN = "SpeechSynthesizer";
    private static final String NAMESPACE_AUDIO_PLAYER = "AudioPlayer";
    private final static String NAMESPACE_PLAYBACK_CONTROLLER = "PlaybackController";
    private final static String NAMESPACE_SETTING = "Settings";
    private static final String NAMESPACE_SPEAKER = "Speaker";
    private static final String NAMESPACE_SYSTEM = "System";
    public static final String NAMESPACE_NOTIFICATIONS = "Notifications";

    /**
     * Header names that the factories pair with a namespace. NAME_INDICATOR_STATE is public and
     * also serves as the header name of the Notifications context entry.
     */
    private static final String NAME_ALERT_SUCCESS = "SetAlertSucceeded";
    private static final String NAME_TOGGLE_COMMAND = "ToggleCommandIssued";
    private static final String NAME_SETTINGS_UPDATED = "SettingsUpdated";
    private static final String NAME_DELETE_ALERT_SUCCESS = "DeleteAlertSucceeded";
    private static final String NAME_DELETE_ALERT_FAILED = "DeleteAlertFailed";
    private static final String NAME_ALERT_STARTED = "AlertStarted";
    private static final String NAME_PLAY_COMMAND = "PlayCommandIssued";
    private static final String NAME_NEXT_COMMAND = "NextCommandIssued";
    private static final String NAME_PREVIOUS_COMMAND = "PreviousCommandIssued";
    private static final String NAME_ALERT_STOPPED = "AlertStopped";
    private static final String NAME_ALERT_ENTERED_FOREGROUND = "AlertEnteredForeground";
    private static final String NAME_ALERT_ENTERED_BACKGROUND = "AlertEnteredBackground";
    private static final String NAME_VOLUME_CHANGED = "VolumeChanged";
    private static final String NAME_MUTE_CHANGED = "MuteChanged";
    private static final String NAME_SPEECH_STARTED = "SpeechStarted";
    private static final String NAME_SPEECH_FINISHED = "SpeechFinished";
    private static final String NAME_PLAYBACK_STARTED = "PlaybackStarted";
    private static final String NAME_PLAYBACK_FAILED = "PlaybackFailed";
    private static final String NAME_PLAYBACK_STOPPED = "PlaybackStopped";
    private static final String NAME_PLAYBACK_PAUSED = "PlaybackPaused";
    private static final String NAME_PLAYBACK_RESUMED = "PlaybackResumed";
    private static final String NAME_PLAYBACK_FINISHED = "PlaybackFinished";
    private static final String NAME_RECOGNIZE = "Recognize";
    private static final String NAME_PROGRESS_REPORT_DELAY_ELAPSED = "ProgressReportDelayElapsed";
    private static final String NAME_PROGRESS_REPORT_INTERVAL_ELAPSED = "ProgressReportIntervalElapsed";
    private static final String NAME_PLAYBACK_QUEUE_CLEARED = "PlaybackQueueCleared";
    private static final String NAME_PLAYBACK_NEARLY_FINISHED = "PlaybackNearlyFinished";
    private static final String NAME_SYNC_STATE = "SynchronizeState";
    private static final String NAME_PLAYBACK_STUTTER_STARTED = "PlaybackStutterStarted";
    private static final String NAME_PLAYBACK_STUTTER_FINISHED = "PlaybackStutterFinished";
    public static final String NAME_INDICATOR_STATE = "IndicatorState";

    /**
     * Fixed payload values for the Recognize event's format, profile and initiator type. Only
     * getSpeechRecognizerEvent reads them.
     */
    private final static String FORMAT_PCM = "AUDIO_L16_RATE_16000_CHANNELS_1";
    private final static String PROFILE_CLOSE_TALK = "CLOSE_TALK";
    private final static String INITIATOR_PRESS_AND_HOLD = "PRESS_AND_HOLD";

    public static String getSpeechRecognizerEvent() {
        // The initiator gets a null payload, so Gson leaves its payload key out and the initiator
        // serializes with only its type.
        SpeechEvent.Initiator initiator = new SpeechEvent.Initiator(INITIATOR_PRESS_AND_HOLD, null);
        // The message id and the dialog request id are two separate random UUIDs. Recognize is the
        // only event here that sets dialogRequestId.
        String messageId = getUuid();
        String dialogrequestId = getUuid();
        Builder builder = new Builder();
        // With false, the AudioPlayer context entry reports PLAYING only when the player state
        // says so or the content channel is paused, not merely because this is a controller event.
        builder.setContext(getContext(false));
        builder.setHeaderNamespace(NAMESPACE_SPEECH_REC)
                .setHeaderName(NAME_RECOGNIZE)
                .setHeaderMessageId(messageId)
                .setHeaderDialogRequestId(dialogrequestId)
                .setPayloadFormat(FORMAT_PCM)
                .setPayloadProfile(PROFILE_CLOSE_TALK)
                .setPayLoadInitiatorType(initiator);

        // toJson runs build again on each call. The ids and the context list are fixed above, so
        // the logged JSON and the returned JSON have the same content.
        Log.d(TAG, "Request:" + builder.toJson());
        return builder.toJson();
    }

    /**
     * The payload carries only volume and muted. Every other payload field stays null, and Gson's
     * default settings leave null fields out of the output. The primitive arguments are autoboxed
     * into the Long and Boolean setters.
     */
    public static String getVolumeChangedEvent(long volume, boolean muted) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_SPEAKER)
                .setHeaderName(NAME_VOLUME_CHANGED)
                .setHeaderMessageId(getUuid())
                .setPayloadVolume(volume).setPayloadMuted(muted);
        return builder.toJson();
    }

    /**
     * Builds the same payload shape as VolumeChanged under the MuteChanged name. The parameters
     * arrive in the order muted, then volume, which is the reverse of getVolumeChangedEvent.
     */
    public static String getMuteEvent(boolean muted, long volume) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_SPEAKER).setHeaderName(NAME_MUTE_CHANGED).setHeaderMessageId(getUuid()).
                setPayloadVolume(volume).setPayloadMuted(muted);
        return builder.toJson();
    }

    /**
     * No context is attached, so the wrapper's context stays null and the JSON has no context key.
     * The payload holds just the token and offsetInMilliseconds.
     */
    public static String getPlaybackNearlyFinishedEvent(String token, long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER)
                .setHeaderName(NAME_PLAYBACK_NEARLY_FINISHED)
                .setHeaderMessageId(getUuid())
                .setPayloadToken(token)
                .setPlayloadOffsetInMilliseconds(offsetInMilliseconds);
        return builder.toJson();
    }

    /**
     * All seven alert factories delegate to getAlertEvent and differ only in the header name they
     * pass.
     */
    public static String getSetAlertSucceededEvent(String token) {
        return getAlertEvent(token, NAME_ALERT_SUCCESS);
    }

    public static String getDeleteAlertSucceededEvent(String token) {
        return getAlertEvent(token, NAME_DELETE_ALERT_SUCCESS);
    }

    public static String getDeleteAlertFailedEvent(String token) {
        return getAlertEvent(token, NAME_DELETE_ALERT_FAILED);
    }

    public static String getAlertStartedEvent(String token) {
        return getAlertEvent(token, NAME_ALERT_STARTED);
    }

    public static String getAlertStoppedEvent(String token) {
        return getAlertEvent(token, NAME_ALERT_STOPPED);
    }

    public static String getAlertEnteredForegroundEvent(String token) {
        return getAlertEvent(token, NAME_ALERT_ENTERED_FOREGROUND);
    }

    public static String getAlertEnteredBackgroundEvent(String token) {
        return getAlertEvent(token, NAME_ALERT_ENTERED_BACKGROUND);
    }

    /**
     * Alerts-namespace event whose payload is only the token. No context is set, so the resulting
     * JSON contains the event object alone.
     */
    private static String getAlertEvent(String token, String eventName) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_ALERTS)
                .setHeaderName(eventName)
                .setHeaderMessageId(getUuid())
                .setPayloadToken(token);
        return builder.toJson();
    }

    /**
     * SpeechStarted and SpeechFinished share the SpeechSynthesizer namespace and carry only the
     * token.
     */
    public static String getSpeechStartedEvent(String token) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_SPEECH_SYN).setHeaderName(NAME_SPEECH_STARTED).setHeaderMessageId(getUuid())
                .setPayloadToken(token);
        return builder.toJson();
    }

    public static String getSpeechFinishedEvent(String token) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_SPEECH_SYN).setHeaderName(NAME_SPEECH_FINISHED).setHeaderMessageId(getUuid()).
                setPayloadToken(token);
        return builder.toJson();
    }

    /**
     * From here through the progress report events, each AudioPlayer factory sends token plus
     * offsetInMilliseconds, and none of them attaches a context.
     */
    public static String getPlaybackStartedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_STARTED).setHeaderMessageId(getUuid()).
                setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    public static String getPlaybackStutterStartedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_STUTTER_STARTED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    /**
     * Same as the other playback events, with stutterDurationInMilliseconds added to the payload.
     */
    public static String getPlaybackStutterFinishedEvent(String token, long offsetInMillis, long stutterDuration) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_STUTTER_FINISHED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis).setPlayloadStutterDuration(stutterDuration);
        return builder.toJson();
    }

    public static String getPlaybackFinishedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_FINISHED).setHeaderMessageId(getUuid()).
                setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    /**
     * Token and offset appear twice: at the payload top level and again inside
     * currentPlaybackState, where they sit beside playerActivity. The error object holds type and
     * message.
     */
    public static String getPlaybackFailedEvent(String token, long offset, String playerActivity,
                                                String type, String message) {
        SpeechEvent.CurrentPlaybackState currentPlaybackState = new SpeechEvent.CurrentPlaybackState(token, offset, playerActivity);
        SpeechEvent.PlaybackError playbackError = new SpeechEvent.PlaybackError(type, message);
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_FAILED).setHeaderMessageId(getUuid()).
                setPayloadToken(token).setPlayloadOffsetInMilliseconds(offset).setPayLoadCurrentPlaybackState(currentPlaybackState).
                setPayLoadPlaybackError(playbackError);
        return builder.toJson();
    }

    public static String getPlaybackStoppedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_STOPPED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    /**
     * No payload field is set, so the payload serializes as an empty object {}.
     */
    public static String getPlaybackQueueClearedEvent() {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_QUEUE_CLEARED).setHeaderMessageId(getUuid());
        return builder.toJson();
    }

    public static String getPlaybackPausedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_PAUSED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    public static String getPlaybackResumedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PLAYBACK_RESUMED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    public static String getProgressReportDelayElapsedEvent(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PROGRESS_REPORT_DELAY_ELAPSED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    public static String getProgressReportIntervalElapsed(String token, long offsetInMillis) {
        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_AUDIO_PLAYER).setHeaderName(NAME_PROGRESS_REPORT_INTERVAL_ELAPSED).setHeaderMessageId(getUuid())
                .setPayloadToken(token).setPlayloadOffsetInMilliseconds(offsetInMillis);
        return builder.toJson();
    }

    public static String getSynchronizeStateEvent() {
        List<Context> contextList = getContext(false);

        // Passing the list through the Builder(List) constructor has the same effect as calling
        // setContext with a non-null list.
        Builder builder = new Builder(contextList);
        builder.setHeaderNamespace(NAMESPACE_SYSTEM).setHeaderName(NAME_SYNC_STATE).setHeaderMessageId(getUuid());
        // Logged at error level. Both toJson calls serialize the same builder state, so the logged
        // text matches the returned text.
        Log.e(TAG, "Sync state:" + builder.toJson());
        return builder.toJson();
    }

    public static String getSettingsUpdatedEvent(String key, String value) {
        // SettingsUpdated always sends its settings as a list holding exactly one key/value pair.
        SpeechEvent.SettingsUpdatedPayload payload = new SpeechEvent.SettingsUpdatedPayload(key, value);
        ArrayList<SpeechEvent.SettingsUpdatedPayload> settings = new ArrayList<>();
        settings.add(payload);

        Builder builder = new Builder();
        builder.setHeaderNamespace(NAMESPACE_SETTING)
                .setHeaderName(NAME_SETTINGS_UPDATED)
                .setHeaderMessageId(getUuid())
                .setSettingsUpdatedPayLoad(settings);
        return builder.toJson();
    }

    private static String getUuid() {
        // Each call yields a new random UUID string, so every event gets a distinct message id.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns five entries in a fixed order: AudioPlayer (0), Notifications (1), Alerts (2),
     * Speaker (3) and SpeechSynthesizer (4). The flag affects only the AudioPlayer entry. true is
     * passed for Next, Previous and Toggle; false is passed for Play, Recognize and
     * SynchronizeState.
     */
    private static List<Context> getContext(boolean isPlaybackControllerContext) {
        List<Context> contextList = new ArrayList<>();
        // The loop bound must match the switch cases. An index with no case would still add an
        // entry, with a blank header and payload.
        for (int i = 0; i < 5; i++) {
            Context context = new Context();
            Context.ContextHeader contextHeader = new Context.ContextHeader();
            Context.ContextPayload contextPayload = new Context.ContextPayload();

            // Header and payload are attached before the fill call because every fill method
            // writes through getHeader() and getPayload() and does no null check on them.
            context.setHeader(contextHeader);
            context.setPayload(contextPayload);

            switch (i) {
                case 0:
                    fillAudioPlayerContext(context, isPlaybackControllerContext);
                    break;
                case 1:
                    fillNotificationContext(context);
                    break;
                case 2:
                    fillAlertContext(context);
                    break;
                case 3:
                    fillSpeakerContext(context);
                    break;
                case 4:
                    fillSpeechSynthesizerContext(context);
                    break;
            }
            contextList.add(context);
        }
        return contextList;
    }

    /**
     * Falls back to the saved audio player context when the current player has no token
     * or is idle; reports PLAYING while the content channel is paused or for
     * playback controller events.
     */
    private static void fillAudioPlayerContext(Context context, boolean isPlaybackControllerContext) {
        // The header is set before the null check. When no audio player exists, the entry still
        // names AudioPlayer/PlaybackState, but its payload serializes as {}.
        context.getHeader().setNamespace(NAMESPACE_AUDIO_PLAYER);
        context.getHeader().setName("PlaybackState");
        AlexaAudioPlayer alexaAudioPlayer = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();
        if (alexaAudioPlayer != null) {
            Constants.MEDIA_PLAYER_STATES audioPlayerState;
            String audioPlayerItemToken;
            long audioPlayerItemOffset;

            audioPlayerItemToken = alexaAudioPlayer.getAudioPlayerItemToken();
            audioPlayerState = alexaAudioPlayer.getAudioPlayerState();
            // The state is compared using its String.valueOf text, and that same text is sent as
            // playerActivity.
            String currentState = String.valueOf(audioPlayerState);
            audioPlayerItemOffset = alexaAudioPlayer.getAudioPlayerItemOffset();
            // Live values win only when the token is non-empty and the state is not IDLE. For
            // example, a non-empty token with state PAUSED sends the player's own token, offset
            // and PAUSED. An empty token or an IDLE state falls to the saved context, or to the
            // empty default when none is saved.
            if (!audioPlayerItemToken.equals("")
                    && !currentState.equals(String.valueOf(Constants.MEDIA_PLAYER_STATES.IDLE))) {
                context.getPayload().setToken(audioPlayerItemToken);
                context.getPayload().setOffsetInMilliseconds(audioPlayerItemOffset);
                context.getPayload().setPlayerActivity(currentState);
            } else if (HubbleAlexaManager.getInstance().getAudioPlayerSavedContext().isAudioPlayerContextSaved()) {
                HubbleAlexaManager.AudioPlayerContext audioPlayerContext = HubbleAlexaManager.getInstance().getAudioPlayerSavedContext();
                context.getPayload().setToken(audioPlayerContext.getToken());
                context.getPayload().setOffsetInMilliseconds(audioPlayerContext.getOffset());
                context.getPayload().setPlayerActivity(audioPlayerContext.getState());

            } else {
                // Default for no usable playback state: empty token, offset 0 and IDLE.
                context.getPayload().setToken("");
                context.getPayload().setOffsetInMilliseconds(0l);
                context.getPayload().setPlayerActivity("IDLE");
            }

            // This runs after whichever branch above chose the values, so it also overrides a
            // saved state or the IDLE default. It sits inside the null check, so an absent player
            // never gets this override.
            if (HubbleAlexaManager.getInstance().isContentChannelPaused() || isPlaybackControllerContext) {
                context.getPayload().setPlayerActivity(String.valueOf(Constants.MEDIA_PLAYER_STATES.PLAYING));
            }
        }
    }

    private static void fillAlertContext(Context context) {
        context.getHeader().setNamespace(NAMESPACE_ALERTS);
        context.getHeader().setName("AlertsState");

        // Both lists start empty and are passed to AlexaAlert's fillAlertContext. After that call
        // returns they are attached to the payload, so the JSON carries whatever they then hold. A
        // list left empty serializes as [].
        ArrayList<Context.AllAlert> allAlertList = new ArrayList<>();

        ArrayList<Context.ActiveAlert> activeAlertList = new ArrayList<>();

        AlexaAlert.getInstance().fillAlertContext(allAlertList, activeAlertList);

        context.getPayload().setActiveAlerts(activeAlertList);
        context.getPayload().setAllAlerts(allAlertList);

    }

    private static void fillSpeakerContext(Context context) {
        context.getHeader().setNamespace(NAMESPACE_SPEAKER);
        context.getHeader().setName("VolumeState");

        // Muted is derived from the volume alone: 0 gives muted true, and 40 gives muted false. No
        // separate mute flag is read here.
        long currentVolume = HubbleAlexaManager.getInstance().getCurrentVolumeForContext();
        context.getPayload().setVolume(currentVolume);
        boolean isSpeakerMuted = currentVolume == 0;
        context.getPayload().setMuted(isSpeakerMuted);
    }

    private static void fillSpeechSynthesizerContext(Context context) {
        context.getHeader().setNamespace(NAMESPACE_SPEECH_SYN);
        context.getHeader().setName("SpeechState");

        // Reads the player's speech-synthesizer token, offset and state, not its audio item
        // values. When the player is null, the method only logs, and the payload stays {}.
        AlexaAudioPlayer alexaAudioPlayer = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();
        if (alexaAudioPlayer != null) {
            String audioPlayerItemToken = alexaAudioPlayer.getSpeechSynthesizerItemToken();
            long audioPlayerItemOffset = alexaAudioPlayer.getSpeechSynthesizerItemOffset();
            Constants.MEDIA_PLAYER_STATES audioPlayerState = alexaAudioPlayer.getSpeechSynthesizerState();

            context.getPayload().setToken(audioPlayerItemToken);
            context.getPayload().setOffsetInMilliseconds(audioPlayerItemOffset);
            context.getPayload().setPlayerActivity(String.valueOf(audioPlayerState));
        } else {
            Log.e(TAG, "audioPlayer is null");
        }
    }

    private static void fillNotificationContext(Context context) {
        context.getHeader().setNamespace(NAMESPACE_NOTIFICATIONS);
        context.getHeader().setName(NAME_INDICATOR_STATE);
        // Both flags are always false. They serialize under the ContextPayload field names
        // isEnabled and isVisualIndicatorPersisted.
        context.getPayload().setNotificationStatus(false);
        context.getPayload().setVisualIndicatorPersistedStatus(false);
    }

    public static String getPlaybackControllerPlayCommandIssued() {
        Builder builder = new Builder();
        // Play uses getContext(false). Next, Previous and Toggle pass true, which reports
        // AudioPlayer as PLAYING whenever a player exists.
        builder.setContext(getContext(false));
        builder.setHeaderNamespace(NAMESPACE_PLAYBACK_CONTROLLER)
                .setHeaderName(NAME_PLAY_COMMAND)
                .setHeaderMessageId(getUuid());
        return builder.toJson();
    }

    public static String getPlaybackControllerNextCommandIssued() {
        Builder builder = new Builder();
        builder.setContext(getContext(true));
        builder.setHeaderNamespace(NAMESPACE_PLAYBACK_CONTROLLER)
                .setHeaderName(NAME_NEXT_COMMAND)
                .setHeaderMessageId(getUuid());
        return builder.toJson();
    }

    public static String getPlaybackControllerPreviousCommandIssued() {
        Builder builder = new Builder();
        builder.setContext(getContext(true));
        builder.setHeaderNamespace(NAMESPACE_PLAYBACK_CONTROLLER)
                .setHeaderName(NAME_PREVIOUS_COMMAND)
                .setHeaderMessageId(getUuid());
        return builder.toJson();
    }

    public static String getToggleCommandIssued(String name, String action) {
        Builder builder = new Builder();
        // The caller's name and action go into the payload's name and action fields, and the
        // context is built with the PLAYING override.
        builder.setContext(getContext(true));
        builder.setHeaderNamespace(NAMESPACE_PLAYBACK_CONTROLLER)
                .setHeaderName(NAME_TOGGLE_COMMAND)
                .setHeaderMessageId(getUuid())
                .setPayLoadName(name)
                .setPayLoadAction(action);
        return builder.toJson();
    }

    /**
     * Both constructors link header and payload into the event, so each setter changes objects
     * already reachable from event. Wrappers built twice from one builder share those objects.
     */
    public static class Builder {
        SpeechEvent event;
        SpeechEvent.Payload payload;
        SpeechEvent.Header header;

        List<Context> context;

        public Builder() {
            event = new SpeechEvent();
            payload = new SpeechEvent.Payload();
            header = new SpeechEvent.Header();
            event.setPayload(payload);
            event.setHeader(header);
        }

        /**
         * Same wiring as the no-argument constructor, then stores the given list as is. null is
         * accepted here, unlike in setContext.
         */
        public Builder(List<Context> context) {
            event = new SpeechEvent();
            payload = new SpeechEvent.Payload();
            header = new SpeechEvent.Header();
            event.setPayload(payload);
            event.setHeader(header);
            this.context = context;
        }

        /**
         * The wrapper receives the builder's event and context by reference. In every branch the
         * context ends up as the builder's list unchanged, including an empty list or one holding
         * a single null. A null context stays null and is omitted from the JSON.
         */
        public EventWrapper build() {
            EventWrapper eventWrapper = new EventWrapper();
            eventWrapper.event = event;
            eventWrapper.context = context;

            if (context != null) {
                if (context.isEmpty()) {
                    // Do nothing
                } else if (context.size() == 1) {
                    if (context.get(0) == null) {
                        // Do nothing
                    } else {
                        eventWrapper.context = context;
                    }
                } else {
                    eventWrapper.context = context;
                }

            }
            return eventWrapper;
        }

        public String toJson() {
            // Each call builds a new wrapper over the same event and context, so repeated calls
            // give identical text.
            return build().toJson();
        }

        public Builder setContext(List<Context> context) {
            // A null argument leaves any earlier context in place instead of clearing it.
            if(context == null) {
                return this;
            }
            this.context = context;
            return this;
        }

        public Builder setHeaderNamespace(String namespace) {
            header.namespace = namespace;
            return this;
        }

        public Builder setHeaderName(String name) {
            header.name = name;
            return this;
        }

        public Builder setHeaderMessageId(String messageId) {
            header.messageId = messageId;
            return this;
        }

        public Builder setHeaderDialogRequestId(String id) {
            header.dialogRequestId = id;
            return this;
        }

        public Builder setPayloadProfile(String profile) {
            payload.profile = profile;
            return this;
        }

        public Builder setPayloadFormat(String format) {
            payload.format = format;
            return this;
        }

        /**
         * The boxed parameter types let a field stay null, and a null field is left out of the
         * JSON.
         */
        public Builder setPayloadMuted(Boolean muted) {
            payload.muted = muted;
            return this;
        }

        public Builder setPayloadVolume(Long volume) {
            payload.volume = volume;
            return this;
        }

        public Builder setPayloadToken(String token) {
            payload.token = token;
            return this;
        }

        public Builder setPlayloadOffsetInMilliseconds(Long offset) {
            payload.offsetInMilliseconds = offset;
            return this;
        }

        public Builder setPlayloadStutterDuration(Long stutterDuration) {
            payload.stutterDurationInMilliseconds = stutterDuration;
            return this;
        }

        public Builder setSettingsUpdatedPayLoad(ArrayList<SpeechEvent.SettingsUpdatedPayload> settings) {
            payload.settings = settings;
            return this;
        }

        public Builder setPayLoadCurrentPlaybackState(SpeechEvent.CurrentPlaybackState playbackState) {
            payload.currentPlaybackState = playbackState;
            return this;
        }

        public Builder setPayLoadPlaybackError(SpeechEvent.PlaybackError error) {
            payload.error = error;
            return this;
        }

        public Builder setPayLoadName(String name) {
            payload.name = name;
            return this;
        }

        public Builder setPayLoadAction(String action) {
            payload.action = action;
            return this;
        }

        public Builder setPayLoadInitiatorType(SpeechEvent.Initiator initiator) {
            payload.initiator = initiator;
            return this;
        }
    }

    /**
     * Gson reads the private fields by reflection, producing
     * {"event":{"header":…,"payload":…},"context":[…]}. Field names become JSON keys, so renaming
     * a field here or in the nested classes changes the output.
     */
    public static class EventWrapper {
        private SpeechEvent event;
        private List<Context> context;

        public String toJson() {
            // A new Gson with default settings is made on every call, and those settings skip null
            // fields. The newline is appended after the JSON text.
            return new Gson().toJson(this) + "\n";
        }
    }

    /**
     * Holds the header and payload that the Builder fills. Both keys always appear, because the
     * Builder constructors set them.
     */
    public static class SpeechEvent {
        Header header;
        Payload payload;

        public void setHeader(Header header) {
            this.header = header;
        }

        public void setPayload(Payload payload) {
            this.payload = payload;
        }

        /**
         * dialogRequestId is set only for Recognize, so it is absent from every other event's
         * header.
         */
        public static class Header {
            String namespace;
            String name;
            String messageId;
            String dialogRequestId;
        }

        /**
         * Holds the fields for every event kind, and each factory sets only its own subset.
         * Because the numeric and flag fields are boxed, an unset one stays null and is omitted
         * rather than sent as 0 or false.
         */
        public static class Payload {
            String profile;
            String format;
            Boolean muted;
            Long volume;
            String token;
            Long offsetInMilliseconds;
            Long stutterDurationInMilliseconds;
            ArrayList<SettingsUpdatedPayload> settings;
            CurrentPlaybackState currentPlaybackState;
            PlaybackError error;
            String name;
            String action;
            Initiator initiator;
        }

        /**
         * Only getPlaybackFailedEvent creates this object.
         */
        public static class CurrentPlaybackState {
            String token;
            Long offsetInMilliseconds;
            String playerActivity;

            public CurrentPlaybackState(String token, Long offset, String playerActivity) {
                this.token = token;
                this.offsetInMilliseconds = offset;
                this.playerActivity = playerActivity;
            }
        }

        public static class PlaybackError {
            String type;
            String message;

            public PlaybackError(String type, String message) {
                this.type = type;
                this.message = message;
            }
        }

        /**
         * One settings entry. getSettingsUpdatedEvent wraps exactly one of these in the settings
         * list.
         */
        public static class SettingsUpdatedPayload {
            String key;
            String value;

            public SettingsUpdatedPayload(String key, String value) {
                this.key = key;
                this.value = value;
            }
        }

        /**
         * The payload may be null, in which case only type is serialized.
         */
        public static class Initiator {
            String type;
            InitiatorPayload payload;

            public Initiator(String type, InitiatorPayload payload) {
                this.type = type;
                this.payload = payload;
            }
        }

        /**
         * Has no fields, so it serializes as {} whenever it is set.
         */
        public static class InitiatorPayload {
        }
    }

    /**
     * One entry of the context list. getContext attaches its header and payload before any fill
     * method runs.
     */
    public static class Context {
        private ContextHeader header;
        private ContextPayload payload;

        public ContextHeader getHeader() {
            return header;
        }

        public void setHeader(ContextHeader header) {
            this.header = header;
        }

        public ContextPayload getPayload() {
            return payload;
        }

        public void setPayload(ContextPayload payload) {
            this.payload = payload;
        }

        public static class ContextHeader {
            private String namespace;
            private String name;

            public void setNamespace(String namespace) {
                this.namespace = namespace;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * Holds the fields for all five context kinds, and each fill method sets only its own. For
         * example, the Speaker entry serializes with only muted and volume.
         */
        public static class ContextPayload {

            private String token;
            private Long offsetInMilliseconds;
            private String playerActivity;

            private ArrayList<AllAlert> allAlerts;
            private ArrayList<ActiveAlert> activeAlerts;

            private Boolean muted;
            private Long volume;

            private Boolean isEnabled;
            private Boolean isVisualIndicatorPersisted;

            public void setToken(String token) {
                this.token = token;
            }

            public void setOffsetInMilliseconds(Long offsetInMilliseconds) {
                this.offsetInMilliseconds = offsetInMilliseconds;
            }

            public void setPlayerActivity(String playerActivity) {
                this.playerActivity = playerActivity;
            }

            public void setAllAlerts(ArrayList<AllAlert> allAlerts) {
                this.allAlerts = allAlerts;
            }

            public void setActiveAlerts(ArrayList<ActiveAlert> activeAlerts) {
                this.activeAlerts = activeAlerts;
            }

            public void setVolume(Long volume) {
                this.volume = volume;
            }

            public void setMuted(Boolean muted) {
                this.muted = muted;
            }

            public void setNotificationStatus(Boolean isEnabled) {
                this.isEnabled = isEnabled;
            }

            public void setVisualIndicatorPersistedStatus(Boolean isVisualIndicatorPersisted) {
                this.isVisualIndicatorPersisted = isVisualIndicatorPersisted;
            }
        }

        /**
         * AllAlert and ActiveAlert have the same three fields and no setters, so they are filled
         * only through their constructors.
         */
        public static class AllAlert {
            private String token;
            private String type;
            private String scheduledTime;

            public AllAlert(String token, String type, String scheduledTime) {
                this.token = token;
                this.type = type;
                this.scheduledTime = scheduledTime;
            }

        }

        public static class ActiveAlert {
            private String token;
            private String type;
            private String scheduledTime;

            public ActiveAlert(String token, String type, String scheduledTime) {
                this.token = token;
                this.type = type;
                this.scheduledTime = scheduledTime;
            }
        }

    }
}
