/*
 * Lazy singleton around the system AudioManager for the music stream, covering reading and setting
 * the volume and pausing other playback by taking transient audio focus.
 */
package com.braneno.kupoo.tool.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音频工具类（音量，音频焦点）
 */

public class AudioUtil {
    private static AudioUtil mInstance;
    private AudioManager mAudioManager;
    private boolean isPauseMusic;

    private AudioUtil(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The instance keeps the context from the first call; contexts passed later are ignored.
     */
    public static synchronized AudioUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AudioUtil(context);
        }
        return mInstance;
    }

    /**
     * 获取最大声音
     */
    public int getMediaMaxVolume() {

        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 获取当前声音
     */
    public int getMediaVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 设置当前声音
     */
    public void setMediaVolume(int volume) {
        // The volume should lie between 0 and getMediaMaxVolume; the flags show the system volume
        // UI and play a feedback sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * 暂停当前其他应用播放请求焦点
     */
    public void requestAudioFocus() {
        // Focus is requested only while music is playing, and the flag records this so
        // abandonAudioFocus releases only focus this class took.
        if (mAudioManager.isMusicActive()) {
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            isPauseMusic = true;
        }

    }

    /**
     * 释放焦点
     */
    public void abandonAudioFocus() {
        if (isPauseMusic) {
            mAudioManager.abandonAudioFocus(null);
            isPauseMusic = false;
        }
    }
}
