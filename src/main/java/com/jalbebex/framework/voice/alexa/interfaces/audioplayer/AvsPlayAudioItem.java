/*
 * Speech-style audio item that reuses the parent's handling of identifiers and the audio stream,
 * and adds the expected previous token and play behaviour strings; the declared IOException comes
 * from the parent constructor.
 */
package com.jalbebex.framework.voice.alexa.interfaces.audioplayer;

import com.jalbebex.framework.voice.alexa.interfaces.speechsynthesizer.AvsSpeakItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AvsPlayAudioItem extends AvsSpeakItem {
    private String expectedPreviousToken;
    private String playBehavior;

    public AvsPlayAudioItem(String token, String dialogRequestIdentifier, String audioItemId, ByteArrayInputStream bais, String expectedPreviousToken, String playBehavior) throws IOException {
        super(token, dialogRequestIdentifier, audioItemId, bais);
        this.expectedPreviousToken = expectedPreviousToken;
        this.playBehavior = playBehavior;
    }
}
