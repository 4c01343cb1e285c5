/*
 * Names the explicit Bluetooth service component that service intents target, and builds filters
 * for intents with its task-complete action.
 */
package com.jalbebex.loop;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.PatternMatcher;

public final class BluetoothServiceActions
{

    public static final ComponentName SERVICE_COMPONENT = new ComponentName("com.hubbleconnected.vervelife", "com.jalbebex.loop.BluetoothService");

    public static IntentFilter getTaskCompleteIntentFilter(String rendezvousId) {
        IntentFilter iFilter = new IntentFilter("com.jalbebex.loop.bluetoothservice.action.TASK_COMPLETE");
        iFilter.addDataScheme("motoloop");
        iFilter.addDataAuthority("intent", null);
        iFilter.addDataPath("/" + rendezvousId, PatternMatcher.PATTERN_LITERAL);
        return iFilter;
    }
}
