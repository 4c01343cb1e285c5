package com.jalbebex.framework.voice.alexa.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the one preferences file the voice feature and the app share.
 */
public class Util {
    private static final String PREFERENCES_NAME = "hubble_voice_preferences";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
