// Stand-in for LibVLC (org.videolan.libvlc): the served AAR's native code cannot load on this
// host, so this plays the media through android.media.MediaPlayer. It reports Event.Playing on
// every play() and Event.EndReached when the media ends, on the main looper. The equalizer's
// band amplification (dB) sets the playback volume, capped at full volume.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class MediaPlayer {
    private static final String TAG = "LibVLC";

    public static class Event {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Equalizer {
        private final float[] mAmps = new float[10];

        public static Equalizer create() {
            return new Equalizer();
        }

        public boolean setAmp(int index, float amp) {
            if (index < 0 || index >= mAmps.length) return false;
            mAmps[index] = amp;
            return true;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EventListener mListener;
    private Media mMedia;
    private android.media.MediaPlayer mPlayer;
    private Equalizer mEqualizer;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public synchronized void setMedia(Media media) {
        releasePlayer();
        mMedia = media;
    }

    public synchronized void setEqualizer(Equalizer equalizer) {
        mEqualizer = equalizer;
        applyVolume();
    }

    public synchronized void play() {
        if (mMedia == null) return;
        try {
            if (mPlayer == null) {
                mPlayer = new android.media.MediaPlayer();
                mPlayer.setDataSource(mMedia.mFd, mMedia.mOffset, mMedia.mLength);
                mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(android.media.MediaPlayer mp) {
                        report(Event.EndReached);
                    }
                });
                mPlayer.prepare();
                applyVolume();
            }
            mPlayer.start();
            // Playing is sent right after start on every call, not from a native state change as
            // in LibVLC.
            report(Event.Playing);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot play", e);
        }
    }

    public synchronized void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) mPlayer.pause();
    }

    public synchronized void stop() {
        if (mPlayer != null) mPlayer.stop();
    }

    public synchronized void release() {
        releasePlayer();
        mMedia = null;
        mListener = null;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void applyVolume() {
        if (mPlayer == null || mEqualizer == null) return;
        float amp = 0;
        for (float a : mEqualizer.mAmps) amp += a;
        // Unlike LibVLC, which shapes each frequency band, this sums the band gains into one
        // volume: bands totalling -6 dB give 10^(-6/20) ≈ 0.50, and any positive total is capped
        // at 1.
        float volume = (float) Math.min(1.0, Math.pow(10, amp / 20));
        mPlayer.setVolume(volume, volume);
    }

    private void report(final int type) {
        final EventListener listener = mListener;
        if (listener == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(new Event(type));
            }
        });
    }
}
