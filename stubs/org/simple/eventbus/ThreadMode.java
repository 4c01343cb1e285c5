// Stand-in for AndroidEventBus (org.simple.eventbus, not served by any registry): where a
// subscriber method is called. Written from the app's callers.
package org.simple.eventbus;

public enum ThreadMode {
    /** On the main looper. */
    MAIN,
    /** On the thread that posts. */
    POST,
    /** On a new background thread. */
    ASYNC
}
