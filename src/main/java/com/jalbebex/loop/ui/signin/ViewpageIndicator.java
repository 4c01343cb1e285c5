package com.jalbebex.loop.ui.signin;

import android.content.Context;
import android.util.AttributeSet;

import com.jalbebex.loop.cards.ui.CirclePageIndicator;

/**
 * The dots under the intro carousel: the app's page indicator under the name the intro uses.
 */
public class ViewpageIndicator extends CirclePageIndicator {

    public ViewpageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
