// Stand-in for com.bullhead.equalizer.Settings (library not served by any registry). Holds the
// equalizer state the dialog last showed, so the app can save it when the dialog closes.
package com.bullhead.equalizer;

public class Settings {
    /** Null until a DialogEqualizerFragment has been shown. */
    public static EqualizerModel equalizerModel;
}
