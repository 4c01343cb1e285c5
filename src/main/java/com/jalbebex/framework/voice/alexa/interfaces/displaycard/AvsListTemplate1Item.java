/*
 * Render-template item for a list card, holding the list rows next to the inherited title and
 * skill icon.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import com.jalbebex.framework.voice.alexa.data.DisplayCard;

import java.util.ArrayList;

public class AvsListTemplate1Item extends AvsRenderTemplateItem {
    ArrayList<DisplayCard.CardListItem> listItems;

    public AvsListTemplate1Item(String token, String dialogReqId, DisplayCard.CardTitle title, DisplayCard.CardImageStructure skillIcon, ArrayList<DisplayCard.CardListItem> listItems) {
        super(token, dialogReqId, title, skillIcon);
        this.listItems = listItems;
    }

    /**
     * Returns the caller's list itself, not a copy, so any change made through it is seen by
     * everything holding this item.
     */
    public ArrayList<DisplayCard.CardListItem> getListItems() {
        return this.listItems;
    }
}
