/*
 * Base item for directives, holding a token and an optional dialog request id fixed at
 * construction, plus flags for paused state, media-controller origin and restricted content that
 * callers set later; subclasses add their own payload fields on top.
 */
package com.jalbebex.framework.voice.alexa.interfaces;

public class AvsItem {
    String dialogReqId;
    private boolean isPaused;
    private boolean mediaControllerInterface;
    private boolean restrictedContent;
    String token;

    /**
     * Leaves dialogReqId null, so getDialogReqId returns null for items built this way.
     */
    public AvsItem(String token) {
        this.token = token;
    }

    public AvsItem(String token, String dialogReqId) {
        this.token = token;
        this.dialogReqId = dialogReqId;
    }

    public String getToken() {
        return this.token;
    }

    public String getDialogReqId() {
        return this.dialogReqId;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public void setPaused(boolean paused) {
        this.isPaused = paused;
    }

    public boolean isAvsItemDueToMediaCntrlInterface() {
        return this.mediaControllerInterface;
    }

    public void setMediaCntrlInterfaceAvsItem(boolean val) {
        this.mediaControllerInterface = val;
    }

    /**
     * This flag only goes one way: this class has no method that clears it once set.
     */
    public void setRestricted() {
        this.restrictedContent = true;
    }

    public boolean isRestricted() {
        return this.restrictedContent;
    }
}
