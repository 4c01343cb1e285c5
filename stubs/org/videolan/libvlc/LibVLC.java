// Stand-in for LibVLC (org.videolan.libvlc): the served AAR's native code cannot load on this
// host. Holds the context its players use; the options are kept but change nothing here.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context mContext;
    final List<String> mOptions;

    public LibVLC(Context context, List<String> options) {
        mContext = context.getApplicationContext();
        mOptions = new ArrayList<>(options);
    }
}
