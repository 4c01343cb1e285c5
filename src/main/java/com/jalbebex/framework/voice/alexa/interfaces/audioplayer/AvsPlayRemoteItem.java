/*
 * Remote-stream play item for audio fetched from a URL. The constructor records the URL, start
 * offset, playlist start and end flags, token chaining, play behaviour and progress-report timing,
 * and the getters expose them. The one derived value is isProgressReportRequired, computed in the
 * constructor from the two timing values.
 */
package com.jalbebex.framework.voice.alexa.interfaces.audioplayer;

import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

public class AvsPlayRemoteItem extends AvsItem {
    private String audioItemID;
    private String expectedPreviousToken;
    /**
     * Package-visible and false by default; in this class only the constructor sets it.
     */
    boolean isProgressReportRequired;
    private String mUrl;
    long progressReportDelayInMilliseconds;
    long progressReportIntervalInMilliseconds;
    private String playBehavior = null;
    private long mStartOffset = 0;
    private boolean mIsStartPlayList = false;
    private boolean mIsEndPlayList = false;

    public AvsPlayRemoteItem(String token, String dialogReqId, String url, long startOffset, boolean isStartPlayList, boolean isEndPlayList, String expectedPreviousToken, String playBehavior, long progressReportDelayInMilliseconds, long progressReportIntervalInMilliseconds, String audioItemID) {
        super(token, dialogReqId);
        this.mUrl = url;
        // Negative offsets are clamped to zero, so -500 becomes 0 while 1200 is kept;
        // getStartOffset therefore never returns a negative value.
        this.mStartOffset = startOffset < 0 ? 0L : startOffset;
        this.mIsStartPlayList = isStartPlayList;
        this.mIsEndPlayList = isEndPlayList;
        this.expectedPreviousToken = expectedPreviousToken;
        this.playBehavior = playBehavior;
        this.progressReportDelayInMilliseconds = progressReportDelayInMilliseconds;
        this.progressReportIntervalInMilliseconds = progressReportIntervalInMilliseconds;
        this.audioItemID = audioItemID;
        // Reports are needed if either timing is positive: a delay of 0 with an interval of 5000
        // sets the flag, while both at zero or negative leave it false.
        if (progressReportDelayInMilliseconds > 0 || progressReportIntervalInMilliseconds > 0) {
            this.isProgressReportRequired = true;
        }
    }

    public String getAudioItemID() {
        return this.audioItemID;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public long getStartOffset() {
        return this.mStartOffset;
    }

    public boolean isIsStartPlayList() {
        return this.mIsStartPlayList;
    }

    public boolean isIsEndPlayList() {
        return this.mIsEndPlayList;
    }

    public String getExpectedPreviousToken() {
        return this.expectedPreviousToken;
    }

    public String getPlayBehavior() {
        return this.playBehavior;
    }

    public boolean isProgressReportRequired() {
        return this.isProgressReportRequired;
    }

    public long getProgressReportDelayInMilliseconds() {
        return this.progressReportDelayInMilliseconds;
    }

    public long getProgressReportIntervalInMilliseconds() {
        return this.progressReportIntervalInMilliseconds;
    }
}
