// Stand-in for me.weishu.reflection.Reflection (library not served by any registry).
// The library lifts the hidden-API restrictions for the app. On this host (Robolectric) nothing
// restricts hidden APIs, so unsealing always succeeds.
package me.weishu.reflection;

import android.content.Context;
import android.util.Log;

public class Reflection {
    private static final String TAG = "Reflection";

    /** Returns 0 on success, as the callers' unseal contract expects. */
    public static int unseal(Context context) {
        Log.d(TAG, "unseal: hidden APIs are open on this host");
        return 0;
    }
}
