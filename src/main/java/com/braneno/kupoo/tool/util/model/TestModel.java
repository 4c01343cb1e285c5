/*
 * Runs a tone-based hearing test. For the current frequency it plays a WAV asset through LibVLC,
 * with an equalizer amp taken from a per-frequency level table. A background thread then pulses
 * playback 1 to 3 times and posts ON_AUDIO_PLAY_FINISH on EventBus. freqCount and dbCount hold the
 * shared test position: nextDb moves the level index from a yes/no answer, and hasToNextFreq
 * stores the settled level and moves to the next frequency. initFreBandLevelDb and initDbCount
 * must run before playAudio, and putRandom sets the pulse count that playByTimes reads.
 */
package com.braneno.kupoo.tool.util.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.braneno.kupoo.tool.util.AudioUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.LibVLCUtil;
import com.braneno.kupoo.tool.util.LogUtil;

import java.io.IOException;
import java.util.Random;

import org.simple.eventbus.EventBus;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class TestModel extends BaseModel {
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;
    private AssetFileDescriptor mAssetFd;
    private Context context;

    /**
     * Number of play/pause pulses. It is 1 to 3 after putRandom and 0 before, and 0 means the
     * pulse loop never runs.
     */
    private int random;
    private int freqCount = 0; // 当前频率序号
    private int dbCount = 0; // 当前db序号

    private float[] gains;
    private float[] expGains;
    private AudioUtil audioUtil;
    /**
     * -1 means setMaxSystemVolume has not saved a volume yet.
     */
    private int volumeValue = -1;
    private MediaPlayer.Equalizer mEqualizer;
    private boolean hasToPause;
    /**
     * Indexed as [freqCount][dbCount] to pick the equalizer amp for the tone being played.
     */
    private int[][] freBandLevelDbs;

    public TestModel(Context context) {
        super();
        this.context = context;
        mLibVLC = LibVLCUtil.getLibVLC(context, null);
        // Both arrays have one slot per test frequency and are filled by hasToNextFreq.
        gains = new float[Constants.freqs.length];
        expGains = new float[Constants.freqs.length];
    }

    /**
     * Saves the current volume before raising it, so that setOriginalSystemVolume can restore it.
     * Without this call first, there is nothing to restore.
     */
    public void setMaxSystemVolume() {
        audioUtil = AudioUtil.getInstance(context);
        volumeValue = audioUtil.getMediaVolume();
        //获取最大媒体音量
        int streamMaxVolume = audioUtil.getMediaMaxVolume();
        //设置音量
        audioUtil.setMediaVolume(streamMaxVolume);
    }

    public void setOriginalSystemVolume() {
        if (volumeValue < 0) return;
        audioUtil = AudioUtil.getInstance(context);
        //调整至原来音量
        audioUtil.setMediaVolume(volumeValue);
    }

    public void initFreBandLevelDb() {
        // Row order follows the file-name order in playAudio, so a single freqCount picks both the
        // WAV file and its level row.
        freBandLevelDbs = new int[Constants.freqString.length][];
        freBandLevelDbs[0] = Constants.fre31BandLevelDb;
        freBandLevelDbs[1] = Constants.fre62BandLevelDb;
        freBandLevelDbs[2] = Constants.fre125BandLevelDb;
        freBandLevelDbs[3] = Constants.fre250BandLevelDb;
        freBandLevelDbs[4] = Constants.fre500BandLevelDb;
        freBandLevelDbs[5] = Constants.fre1000BandLevelDb;
        freBandLevelDbs[6] = Constants.fre2000BandLevelDb;
        freBandLevelDbs[7] = Constants.fre4000BandLevelDb;
        freBandLevelDbs[8] = Constants.fre8000BandLevelDb;
        freBandLevelDbs[9] = Constants.fre16000BandLevelDb;
    }

    public int getFreqCount() {
        return freqCount;
    }

    public int getDbCount() {
        return dbCount;
    }

    public void initDbCount() {
        // Starts in the middle of the level table; for a 7-entry table this is 3.
        dbCount = Constants.dbAll.length / 2;
    }

    public void putRandom() {
        //控制3种播放声音形式
        random = new Random().nextInt(3) + 1;
    }

    public void playAudio(boolean isStereo, boolean isRight) throws IOException {
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(eventListener);
        // freqCount indexes a fixed ten-name array, so it must stay between 0 and 9.
        String fre = new String[]{"31", "62", "125", "250", "500", "1000", "2000", "4000", "8000", "16000"}[freqCount];
        // dbCount 0 to 4 picks the 50 dB file and 5 or more the 40 dB file. For example, freqCount
        // 2, dbCount 3, stereo and right gives "audio/hz125_50db_r.wav".
        String db = dbCount < 5 ? "50" : "40";
        String isdoubleStr = "";
        if (isStereo) isdoubleStr = isRight ? "_r" : "_l";
        String audioResName = String.format("audio/hz%s_%sdb%s.wav", fre, db, isdoubleStr);
        LogUtil.e("audioResName:" + audioResName);
        // A missing asset throws IOException to the caller before any playback starts. The
        // descriptor is kept in mAssetFd so that closeAssetFd can close it after the pulses.
        AssetFileDescriptor sourse = context.getAssets().openFd(audioResName);
        mAssetFd = sourse;
        sourse.createInputStream();
        Media media = new Media(mLibVLC, sourse.getFileDescriptor());
        mMediaPlayer.setMedia(media);
        media.release();
        mMediaPlayer.play();
        // Arms the listener so that the next Playing event starts the pulse thread.
        hasToPause = true;

        mEqualizer = MediaPlayer.Equalizer.create();
        // Only the band whose index equals freqCount is changed, so the equalizer band order must
        // match the frequency order.
        mEqualizer.setAmp(freqCount, freBandLevelDbs[freqCount][dbCount]);
        mMediaPlayer.setEqualizer(mEqualizer);
    }

    private MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            LogUtil.e("------event.type----------" + event.type);
            try {
                // playback started
                if (event.type == MediaPlayer.Event.Playing) {
                    // play() calls inside playByTimes fire Playing again. This flag makes only the
                    // first one start the thread.
                    if (hasToPause) {
                        hasToPause = false;
                        // A separate thread is used because playByTimes sleeps for several
                        // seconds.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                playByTimes();
                                // Posted once the player has been released and the descriptor
                                // closed, with an empty payload and the tag as the event name.
                                EventBus.getDefault().post("", "ON_AUDIO_PLAY_FINISH");
                            }
                        }).start();
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    private void playByTimes() {
        try {
            mMediaPlayer.pause();
            // The delays before and after the loop make each round last about 3000 ms. With random
            // 1: 1000 + 1000 + 1000; with 2: 500 + 2000 + 500; with 3: 0 + 3000 + 0.
            Thread.sleep(random == 1 ? 1000 : (random == 2 ? 500 : 0));
            for (int i = 0; i < random; i++) {
                Thread.sleep(500);
                mMediaPlayer.play();
                Thread.sleep(500);
                mMediaPlayer.pause();
            }
            // The player is fully released here, so each playAudio call builds a new one.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            closeAssetFd();
            Thread.sleep(random == 1 ? 1000 : (random == 2 ? 500 : 0));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void closeAssetFd() {
        // Returns early when nothing is open, and clears the field after closing, so repeated
        // calls do nothing.
        if (mAssetFd == null) return;
        try {
            mAssetFd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAssetFd = null;
    }

    public int getRandom() {
        return random;
    }

    /**
     * Returns true when the level has settled and false when another tone at the new dbCount is
     * needed. Starting at 3: "yes" moves to 1 (false), and a second "yes" moves to 0 (false); at
     * 0, either answer settles on 0 or 1. Starting at 3, "no" moves to 5 (false), "yes" then moves
     * to 4 (false), and at 4 the result settles on 4 or 5.
     */
    public boolean nextDb(boolean isClickYes) {
        LogUtil.e("random:" + random);
        // Values outside 0 to 6 match no case, stay unchanged and return false.
        switch (dbCount) {
            case 0:
                if (isClickYes) {
                    dbCount = 0;
                    return true;
                } else {
                    dbCount = 1;
                    return true;
                }
            case 1:
                if (isClickYes) {
                    dbCount = 0;
                } else {
                    dbCount = 2;
                }
                break;
            case 2:
                if (isClickYes) {
                    dbCount = 2;
                    return true;
                } else {
                    dbCount = 3;
                    return true;
                }
            case 3:
                if (isClickYes) {
                    dbCount = 1;
                } else {
                    dbCount = 5;
                }
                break;
            case 4:
                if (isClickYes) {
                    dbCount = 4;
                    return true;
                } else {
                    dbCount = 5;
                    return true;
                }
            case 5:
                if (isClickYes) {
                    dbCount = 4;
                } else {
                    dbCount = 6;
                }
                break;
            // Index 6 always settles, whatever the answer.
            case 6:
                dbCount = 6;
                return true;
        }
        return false;
    }

    /**
     * When isGain is true, the level goes to expGains if isRandomYes and to gains otherwise. When
     * isGain is false, it goes to both. A table entry of 50 is stored as 5.
     */
    public boolean hasToNextFreq(boolean isGain, boolean isRandomYes) {
        if (isGain) {
            if (isRandomYes) {
                expGains[freqCount] = Constants.dbAll[dbCount] / 10;
            } else {
                gains[freqCount] = Constants.dbAll[dbCount] / 10;
            }
        } else {
            gains[freqCount] = Constants.dbAll[dbCount] / 10;
            expGains[freqCount] = Constants.dbAll[dbCount] / 10;
        }
        freqCount++; // 频率向后走
        // Returns false once every frequency is done; freqCount then equals the length, so
        // playAudio must not run again without resetting it.
        return freqCount < Constants.freqs.length;
    }

    public float[] getGains() {
        // Returns the internal array itself, so changes made by the caller show up in this model.
        return gains;
    }
}
