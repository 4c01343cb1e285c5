/*
 * Item with a null token: the protected constructor passes null up, so only subclasses or code in
 * this package can create it.
 */
package com.jalbebex.framework.voice.alexa.interfaces.audioplayer;

import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

public class AvsPlayContentItem extends AvsItem {
    protected AvsPlayContentItem() {
        super(null);
    }
}
