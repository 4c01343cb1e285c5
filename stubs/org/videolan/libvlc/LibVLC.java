// Stand-in for LibVLC (org.videolan.libvlc): the served AAR's native code cannot load on this
// host. Its players and media do not use it here, so the context and options change nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }
}
