package com.jalbebex.framework.voice.alexa.interfaces.speechsynthesizer;

import com.google.common.io.ByteStreams;
import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Speech to play: the audio attached to the directive (its content id is the directive's
 * "cid:" url) is read whole into memory.
 */
public class AvsSpeakItem extends AvsItem {
    private String mCid;
    private byte[] mAudio;

    public AvsSpeakItem(String token, String dialogReqId, String cid, ByteArrayInputStream audio) throws IOException {
        super(token, dialogReqId);
        mCid = cid;
        mAudio = ByteStreams.toByteArray(audio);
    }

    public String getCid() {
        return mCid;
    }

    public byte[] getAudio() {
        return mAudio;
    }
}
