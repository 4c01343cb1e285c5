package com.jalbebex.framework.voice.splash;

import android.content.Context;
import android.util.AttributeSet;

import com.jalbebex.loop.cards.ui.CirclePageIndicator;

/**
 * The dots under the voice onboarding pages: the app's page indicator under the name onboarding uses.
 */
public class AlexaStartCircleIndicator extends CirclePageIndicator {

    public AlexaStartCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
