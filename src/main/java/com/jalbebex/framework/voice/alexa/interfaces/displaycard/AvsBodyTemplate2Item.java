/*
 * Render-template item for a text card with an image. On top of the inherited title and skill icon
 * it stores a text field and a DisplayCard image structure. Both are passed straight through to
 * their getters without checks, so either may be null.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import com.jalbebex.framework.voice.alexa.data.DisplayCard;

public class AvsBodyTemplate2Item extends AvsRenderTemplateItem {
    DisplayCard.CardImageStructure image;
    String textField;

    public AvsBodyTemplate2Item(String token, String dialogReqId, DisplayCard.CardTitle title, DisplayCard.CardImageStructure skillIcon, String textField, DisplayCard.CardImageStructure image) {
        super(token, dialogReqId, title, skillIcon);
        this.textField = textField;
        this.image = image;
    }

    public String getTextField() {
        return this.textField;
    }

    public DisplayCard.CardImageStructure getImage() {
        return this.image;
    }
}
