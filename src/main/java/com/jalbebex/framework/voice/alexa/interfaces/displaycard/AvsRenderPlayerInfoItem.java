/*
 * Player-info item that ties an audio item id to its display content and its list of playback
 * controls. Unlike the template items, it extends AvsItem directly, so it has no title or skill
 * icon. The constructor stores each argument as given, and the getters return the same references,
 * including the controls list.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import com.jalbebex.framework.voice.alexa.data.DisplayCard;
import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

import java.util.ArrayList;

public class AvsRenderPlayerInfoItem extends AvsItem {
    String audioItemId;
    DisplayCard.CardContent content;
    ArrayList<DisplayCard.CardControl> controls;

    public AvsRenderPlayerInfoItem(String token, String dialogRequestId, String audioItemId, DisplayCard.CardContent content, ArrayList<DisplayCard.CardControl> controls) {
        super(token, dialogRequestId);
        this.audioItemId = audioItemId;
        this.content = content;
        this.controls = controls;
    }

    public String getAudioItemId() {
        return this.audioItemId;
    }

    public DisplayCard.CardContent getContent() {
        return this.content;
    }

    public ArrayList<DisplayCard.CardControl> getControls() {
        return this.controls;
    }
}
