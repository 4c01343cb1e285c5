/*
 * Builds the Bluetooth test setup. signedInPhone() enables the adapter, grants permissions and
 * marks the phone signed in before rebuilding PluginManager, so the products load against that
 * state. task() and discoveryTask() build the intents BluetoothService takes. start() creates the
 * service with the first intent and send() delivers later ones to the same instance, both drawing
 * start ids from one static counter. serviceActions(), localBroadcasts() and receiverRegistered()
 * read back what the app asked for or registered.
 */
package com.jalbebex.loop.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.LoopPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in phone with Bluetooth on: the products load, the adapter has an address, and the
 * app's BluetoothService is started the way BluetoothServiceHelper starts it.
 */
public final class BtTestSupport {
    private BtTestSupport() {
    }

    static Context signedInPhone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Gives the adapter a fixed local address, as a real adapter reports one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:00:00:00:00:01");
        // the manifest's normal and runtime Bluetooth permissions, as granted on a phone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // Sets SignInCfg to true, the signed-in state the products start from.
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        ProductsTestSupport.resetSingletons();
        PluginManager.get();
        // Runs the work PluginManager's creation posted, so the products are loaded when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /**
     * type is one of BluetoothDevice's DEVICE_TYPE_ values: classic, LE or dual.
     */
    static BluetoothDevice headset(String address, String name, int type) {
        BluetoothDevice d = ProductsTestSupport.headset(address, name);
        shadowOf(d).setType(type);
        return d;
    }

    /** An intent for the service as BluetoothServiceHelper builds it. */
    static Intent task(String action, BluetoothDevice device) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BluetoothService.class);
        // Appends the action name to the service's prefix; START_DISCOVERY becomes
        // com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY.
        i.setAction("com.jalbebex.loop.bluetoothservice.action." + action);
        if (device != null) {
            // The device travels wrapped in a BluetoothDeviceDelegate; a null device leaves the
            // extra out.
            i.putExtra("com.jalbebex.device.delegate.extra.DEVICE", new BluetoothDeviceDelegate(device));
        }
        return i;
    }

    /** A discovery for the service, as the add-device screens ask for one product. */
    static Intent discoveryTask(String product) {
        Intent i = task("START_DISCOVERY", null);
        i.putExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_PRODUCT", product);
        return i;
    }

    /** The Bluetooth service actions the app has asked for since the last call. */
    public static List<String> serviceActions() {
        // Each getNextStartedService call takes one intent off the queue, so a later call returns
        // only newer starts.
        List<String> actions = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Strips the prefix that task() adds, giving back names like START_DISCOVERY.
            actions.add(i.getAction().replace("com.jalbebex.loop.bluetoothservice.action.", ""));
        }
        return actions;
    }

    /**
     * Static, so ids keep rising across tests in one sandbox and each command gets a new id, as
     * the system gives.
     */
    private static int sStartId = 1;

    static ServiceController<BluetoothService> start(Intent intent) {
        // Creates the service and sends it the first command in one step.
        return Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, sStartId++);
    }

    static void send(ServiceController<BluetoothService> service, Intent intent) {
        // Calls onStartCommand on the same instance, the way a later startService reaches a
        // running service.
        service.get().onStartCommand(intent, 0, sStartId++);
    }

    /** Collects the app's local broadcasts of one action. */
    static List<Intent> localBroadcasts(String action) {
        final List<Intent> got = new ArrayList<>();
        // The receiver is never unregistered, so the returned list keeps filling as later
        // broadcasts of the action arrive; call this before the step that sends them.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /**
     * True if any receiver registered on the application is an instance of type, subclasses
     * included.
     */
    static boolean receiverRegistered(Class<?> type) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (type.isInstance(w.broadcastReceiver)) {
                return true;
            }
        }
        return false;
    }
}
