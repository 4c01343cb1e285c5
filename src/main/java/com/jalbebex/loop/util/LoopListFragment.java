package com.jalbebex.loop.util;

import android.app.ListFragment;

/**
 * Base of the app's list screens: a platform ListFragment, so its subclasses use the activity's
 * fragment and loader managers like the app's other android.app fragments.
 */
public class LoopListFragment extends ListFragment {
}
