/*
 * Common base for the render-template items: it stores the card title and skill icon next to the
 * token and dialog request id, and the body, list and weather subclasses add their own content
 * fields. Neither value is checked for null.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import com.jalbebex.framework.voice.alexa.data.DisplayCard;
import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

public class AvsRenderTemplateItem extends AvsItem {
    DisplayCard.CardImageStructure skillIcon;
    DisplayCard.CardTitle title;

    public AvsRenderTemplateItem(String token, String dialogReqId, DisplayCard.CardTitle title, DisplayCard.CardImageStructure skillIcon) {
        super(token, dialogReqId);
        this.title = title;
        this.skillIcon = skillIcon;
    }

    public DisplayCard.CardTitle getTitle() {
        return this.title;
    }

    public DisplayCard.CardImageStructure getSkillIcon() {
        return this.skillIcon;
    }
}
