/*
 * Render-template item for a plain text card: it adds one text field to the title and skill icon
 * kept by AvsRenderTemplateItem, and getTextField returns it as given.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import com.jalbebex.framework.voice.alexa.data.DisplayCard;

public class AvsBodyTemplate1Item extends AvsRenderTemplateItem {
    String textField;

    public AvsBodyTemplate1Item(String token, String dialogReqId, DisplayCard.CardTitle title, DisplayCard.CardImageStructure skillIcon, String textField) {
        super(token, dialogReqId, title, skillIcon);
        this.textField = textField;
    }

    public String getTextField() {
        return this.textField;
    }
}
