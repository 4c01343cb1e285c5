/*
 * Drives a single ExoPlayer, bound to the main looper, for both speech and AudioPlayer content. It
 * keeps a separate token, offset and state for each, so both contexts can be reported. playItem
 * stops whatever was playing, picks an in-memory or URL media source, records the new item's token
 * and offset, and starts playback. The player listener then routes ready, ended and error states
 * into onPrepared, onCompletion and onError, which notify each registered Callback and then
 * HubbleAlexaManager. The current item decides which fields a call updates: remote or PlayAudio
 * items update the content fields, and anything else updates the speech fields.
 */
package com.jalbebex.framework.voice.alexa.audioplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayAudioItem;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayRemoteItem;
import com.jalbebex.framework.voice.alexa.interfaces.speechsynthesizer.AvsSpeakItem;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the voice cloud's speech (AvsSpeakItem, audio held in memory) and content
 * (AvsPlayAudioItem in memory, AvsPlayRemoteItem from its URL) on one ExoPlayer, and keeps the
 * token, offset and activity the AudioPlayer and SpeechSynthesizer contexts report. The player
 * lives on the main looper and callbacks come on the main thread; the UI-side manager hears of
 * each item's start, end and failure so it can move its queue on.
 */
public class AlexaAudioPlayer implements ExoPlayerInterface.OnPreparedListener, ExoPlayerInterface.OnErrorListener,
        ExoPlayerInterface.OnBufferingListener, ExoPlayerInterface.OnCompletionListener {

    private static final String TAG = "AlexaAudioPlayer";
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static AlexaAudioPlayer mInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Callback> mCallbacks = new ArrayList<>();
    private SimpleExoPlayer mPlayer;
    private AvsItem mItem;
    /**
     * Reset in playItem and set on the first STATE_READY. This makes onPrepared fire once per
     * item, even though the player returns to READY after each buffering.
     */
    private boolean mPrepared;

    /**
     * Token, offset in ms and state reported for AudioPlayer content; they keep their last values
     * while speech plays.
     */
    private String mAudioPlayerToken = "";
    private long mAudioPlayerOffset;
    private Constants.MEDIA_PLAYER_STATES mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.IDLE;
    /**
     * The same three values for speech; here the state starts at FINISHED rather than IDLE.
     */
    private String mSpeechToken = "";
    private long mSpeechOffset;
    private Constants.MEDIA_PLAYER_STATES mSpeechState = Constants.MEDIA_PLAYER_STATES.FINISHED;

    public interface Callback {
        void playerPrepared(AvsItem item);

        void itemComplete(AvsItem item);

        void playerError(AvsItem item, Exception e);
    }

    private AlexaAudioPlayer(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static AlexaAudioPlayer getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AlexaAudioPlayer.class) {
                if (mInstance == null) {
                    mInstance = new AlexaAudioPlayer(context);
                }
            }
        }
        return mInstance;
    }

    public void addCallback(Callback callback) {
        // A callback that is already registered is not added again, so it is notified once per
        // event.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * The underlying ExoPlayer, created on first use.
     */
    public SimpleExoPlayer getHelper() {
        if (mPlayer == null) {
            // Built on the main looper, so the player must be used from the main thread and its
            // listener calls arrive there.
            mPlayer = new SimpleExoPlayer.Builder(mContext).setLooper(Looper.getMainLooper()).build();
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY && !mPrepared) {
                        mPrepared = true;
                        onPrepared(mPlayer);
                    } else if (state == Player.STATE_BUFFERING) {
                        onBuffering(mPlayer);
                    } else if (state == Player.STATE_ENDED) {
                        onCompletion(mPlayer);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    onError(error, mPlayer);
                }
            });
            // A new player is a new audio session: the equaliser's saved levels and loudness go on it at once.
            HubbleAlexaManager.getInstance().getEqualizer();
            HubbleAlexaManager.getInstance().getBassBoost();
            HubbleAlexaManager.getInstance().getLoudnessEnhancer();
        }
        return mPlayer;
    }

    /**
     * Starts the item at once, replacing whatever played.
     */
    public void playItem(AvsItem item) {
        SimpleExoPlayer player = getHelper();
        // Before outgoing content is replaced, its last position is saved and its state set to
        // STOPPED. If the new item is speech, these values stay, so the content context reports
        // the stopped stream.
        if (isContentType() && mAudioPlayerState == Constants.MEDIA_PLAYER_STATES.PLAYING) {
            updateOffset();
            mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.STOPPED;
        }
        player.stop();
        // mItem must change before the isContentType checks below, which read it to decide which
        // fields the new item updates.
        mItem = item;
        mPrepared = false;
        MediaSource source;
        long startOffset = 0;
        if (item instanceof AvsSpeakItem) {
            final byte[] audio = ((AvsSpeakItem) item).getAudio();
            // Each createDataSource call wraps the same byte array, so the player can reopen the
            // speech audio as often as it needs.
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new ByteArrayDataSource(audio);
                }
            };
            source = new ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse("avs://" + ((AvsSpeakItem) item).getCid())));
        } else if (item instanceof AvsPlayRemoteItem) {
            AvsPlayRemoteItem remoteItem = (AvsPlayRemoteItem) item;
            source = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(mContext, "AlexaAudioPlayer"))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(remoteItem.getUrl())));
            // The remote item's start offset, in ms, is both where playback begins and the first
            // content offset reported.
            startOffset = remoteItem.getStartOffset();
        } else {
            // Any other AvsItem type ends here with IllegalArgumentException.
            throw new IllegalArgumentException("Not an audio item: " + item);
        }
        if (!isContentType()) {
            mSpeechToken = item.getToken();
            mSpeechOffset = 0;
            mSpeechState = Constants.MEDIA_PLAYER_STATES.PLAYING;
        } else {
            mAudioPlayerToken = item.getToken();
            mAudioPlayerOffset = startOffset;
            mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.PLAYING;
        }
        // The second argument is the start position in ms, which is 0 for speech.
        player.setMediaSource(source, startOffset);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Buffering counts as playing. A paused, ended or idle player does not, and neither does one
     * with no item.
     */
    public boolean isPlaying() {
        return mPlayer != null && mItem != null && mPlayer.getPlayWhenReady()
                && mPlayer.getPlaybackState() != Player.STATE_ENDED && mPlayer.getPlaybackState() != Player.STATE_IDLE;
    }

    public void pause() {
        // Does nothing before the first playItem or after release.
        if (mPlayer != null && mItem != null) {
            mPlayer.setPlayWhenReady(false);
            mItem.setPaused(true);
            // Only content gets a PAUSED state. Paused speech keeps PLAYING, so its offset still
            // updates when it is read.
            updateOffset();
            if (isContentType()) {
                mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.PAUSED;
            }
        }
    }

    public void resume() {
        if (mPlayer != null && mItem != null) {
            mItem.setPaused(false);
            mPlayer.setPlayWhenReady(true);
            if (isContentType()) {
                mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.PLAYING;
            }
        }
    }

    public void stop() {
        if (mPlayer != null && mItem != null) {
            // The offset is read before stopping, so the reported offset is where playback
            // stopped.
            updateOffset();
            mPlayer.stop();
            if (isContentType()) {
                mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.STOPPED;
            } else {
                mSpeechState = Constants.MEDIA_PLAYER_STATES.FINISHED;
            }
        }
    }

    public void release() {
        if (mPlayer != null) {
            // stop runs first so the last offset and state are recorded; the next getHelper call
            // builds a new player.
            stop();
            mPlayer.release();
            mPlayer = null;
        }
        // With mItem null, isContentType is false and the offset getters return their saved values
        // unchanged.
        mItem = null;
    }

    /**
     * True while the current item is AudioPlayer content streamed from a URL.
     */
    public boolean isRemoteType() {
        return mItem instanceof AvsPlayRemoteItem;
    }

    /**
     * True while the current item's audio is held in memory (speech, or content attached to
     * the directive).
     */
    public boolean isSpeakType() {
        return mItem instanceof AvsSpeakItem;
    }

    private boolean isContentType() {
        return mItem instanceof AvsPlayRemoteItem || mItem instanceof AvsPlayAudioItem;
    }

    public AvsItem getCurrentAudioPlayerItem() {
        return mItem;
    }

    public AvsSpeakItem getCurrentSpeakPlayerItem() {
        return isSpeakType() ? (AvsSpeakItem) mItem : null;
    }

    public String getAudioPlayerItemToken() {
        return mAudioPlayerToken;
    }

    public long getAudioPlayerItemOffset() {
        // Refreshed from the player only on the main thread; on other threads the last saved value
        // is returned.
        updateOffset();
        return mAudioPlayerOffset;
    }

    public Constants.MEDIA_PLAYER_STATES getAudioPlayerState() {
        return mAudioPlayerState;
    }

    public String getSpeechSynthesizerItemToken() {
        return mSpeechToken;
    }

    public long getSpeechSynthesizerItemOffset() {
        updateOffset();
        return mSpeechOffset;
    }

    public Constants.MEDIA_PLAYER_STATES getSpeechSynthesizerState() {
        return mSpeechState;
    }

    /**
     * The audio session the equaliser attaches to; 0 before the player exists.
     */
    public int getExoplayerAudiosessionId() {
        // Returns 0 until getHelper has created the player, and again after release.
        return mPlayer == null ? 0 : mPlayer.getAudioSessionId();
    }

    private void updateOffset() {
        // The player is bound to the main looper, so calls from other threads leave the saved
        // offsets as they are.
        if (mPlayer == null || mItem == null || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (isContentType()) {
            // Content offsets are read only while PLAYING or PAUSED, so a STOPPED or FINISHED item
            // keeps the position saved when it stopped.
            if (mAudioPlayerState == Constants.MEDIA_PLAYER_STATES.PLAYING
                    || mAudioPlayerState == Constants.MEDIA_PLAYER_STATES.PAUSED) {
                mAudioPlayerOffset = mPlayer.getCurrentPosition();
            }
        } else if (mSpeechState == Constants.MEDIA_PLAYER_STATES.PLAYING) {
            mSpeechOffset = mPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onPrepared(SimpleExoPlayer player) {
        Log.d(TAG, "prepared " + (mItem == null ? null : mItem.getToken()));
        // Callbacks are iterated over a copy, so one may register another callback during dispatch
        // without disturbing the loop.
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.playerPrepared(mItem);
        }
        HubbleAlexaManager.getInstance().onAudioItemStarted(mItem);
    }

    @Override
    public void onBuffering(SimpleExoPlayer player) {
        Log.d(TAG, "buffering");
    }

    @Override
    public void onCompletion(SimpleExoPlayer player) {
        AvsItem item = mItem;
        // With no current item there is nothing to complete or report.
        if (item == null) {
            return;
        }
        // The offset is saved before the state turns FINISHED, because updateOffset reads the
        // player only while the state is PLAYING, or PAUSED for content.
        updateOffset();
        if (isContentType()) {
            mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.FINISHED;
        } else {
            mSpeechState = Constants.MEDIA_PLAYER_STATES.FINISHED;
        }
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.itemComplete(item);
        }
        HubbleAlexaManager.getInstance().onAudioItemFinished(item);
    }

    @Override
    public boolean onError(Exception exception, SimpleExoPlayer player) {
        Log.e(TAG, "playback error", exception);
        AvsItem item = mItem;
        // Failed content is reported as STOPPED and failed speech as FINISHED; the offset is not
        // refreshed here.
        if (isContentType()) {
            mAudioPlayerState = Constants.MEDIA_PLAYER_STATES.STOPPED;
        } else {
            mSpeechState = Constants.MEDIA_PLAYER_STATES.FINISHED;
        }
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.playerError(item, exception);
        }
        HubbleAlexaManager.getInstance().onAudioItemError(item, exception);
        return true;
    }
}
