/*
 * Sends Bluetooth requests for a device to a service component as Intents: a GATT characteristic
 * write, a connect, a GAIA connect, a disconnect, and GAIA commands or events. Every request
 * identifies the device through BluetoothDeviceDelegate.fromAddress, or takes a ready delegate,
 * and carries its arguments as extras. On API 26 and above the service class is looked up by name
 * and started with startForegroundService. Below that, the Intent targets
 * BluetoothServiceActions.SERVICE_COMPONENT and uses startService. No state is kept between calls,
 * so the methods can be called in any order.
 */
package com.jalbebex.loop;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.plugin.Device;

import java.util.UUID;

/**
 * A holder of static methods only: each call builds a new Intent and hands it to the platform, so
 * nothing is returned and the outcome of the requested operation is never seen here.
 */
public final class BluetoothServiceHelper {

    /**
     * Asks the service to write value to characteristicUuid inside serviceUuid on the device whose
     * address is device.productSpecificId. The write happens in the service after this method has
     * returned.
     */
    public static void writeCharacteristic(final Context context,
                                           final Device<?> device,
                                           final UUID serviceUuid,
                                           final UUID characteristicUuid,
                                           final byte[] value) {
        // On API 26 and above the service is started with startForegroundService, which requires
        // the started service to call startForeground soon after or the system stops it. Older
        // versions use a plain startService against the fixed component.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                // If the name does not resolve, the ClassNotFoundException is caught below and
                // only printed. In that case no request reaches the service and the caller is not
                // told.
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.action.GATT_DIRECT_WRITE");
                // The device is sent as a delegate built from productSpecificId under the DEVICE
                // key, and every method here uses that key. The other extras carry the two UUIDs
                // and the raw byte array unchanged.
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device
                                .productSpecificId));
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_SERVICE_UUID",
                        serviceUuid);
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_UUID",
                        characteristicUuid);
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_VALUE",
                        value);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Carries the same four extras as the branch above, but the action is passed to the
            // Intent constructor and the target comes from setComponent rather than a class
            // lookup.
            Intent serviceIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.GATT_DIRECT_WRITE");
            serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            serviceIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                    BluetoothDeviceDelegate.fromAddress(device
                            .productSpecificId));
            serviceIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_SERVICE_UUID",
                    serviceUuid);
            serviceIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_UUID",
                    characteristicUuid);
            serviceIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_VALUE",
                    value);
            context.startService(serviceIntent);
        }
    }

    /**
     * Requests a connection to the device and passes the connEnabler Class object in the
     * CONNECT_ENABLER extra. The delay overload below uses the same action and also adds priority
     * and delay.
     */
    public static void connect(final Context context,
                               final Device<?> device,
                               final Class<?> connEnabler) {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device
                                .productSpecificId));
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                        connEnabler);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                    BluetoothDeviceDelegate.fromAddress(device
                            .productSpecificId));
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    connEnabler);
            context.startService(intent);
        }
    }

    /**
     * Differs from connect only in its action string, which is used exactly as written; the device
     * and connEnabler extras are identical.
     */
    public static void gaiaConnect(final Context context,
                                   final Device<?> device,
                                   final Class<?> connEnabler) {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device
                                .productSpecificId));
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                        connEnabler);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                    BluetoothDeviceDelegate.fromAddress(device
                            .productSpecificId));
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    connEnabler);
            context.startService(intent);
        }
    }

    /*
     * Connection request with a raised priority; the delay is only passed on API 26 and above.
     */
    public static void connect(final Context context,
                               final Device<?> device, Class<?> connEnabler, int delay) {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device
                                .productSpecificId));
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                        connEnabler);
                // Priority is always the literal 50, and it is set in both branches whatever the
                // caller passes. The priority and delay keys are bare names, unlike the prefixed
                // keys used for the other extras.
                service.putExtra("priority", 50);
                service.putExtra("delay", delay);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                    BluetoothDeviceDelegate.fromAddress(device
                            .productSpecificId));
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    connEnabler);
            intent.putExtra("priority", 50);
            context.startService(intent);
        }
    }
    /**
     * Carries the same device and connEnabler extras as connect, under the DISCONNECT_DEVICE
     * action.
     */
    public static void disconnect(final Context context,
                                  final Device<?> device,
                                  final Class<?> connEnabler) {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device
                                .productSpecificId));
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                        connEnabler);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                    BluetoothDeviceDelegate.fromAddress(device
                            .productSpecificId));
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    connEnabler);
            context.startService(intent);
        }
    }

    /**
     * A convenience overload: it turns the Device into a delegate and calls the delegate overload
     * further down. Both entry points therefore build the same Intent.
     */
    public static void sendGaiaCommand(final Context context,
                                       final Device<?> device,
                                       final KnownCommand command,
                                       final byte[] payload) {
        sendGaiaCommand(context, BluetoothDeviceDelegate.fromAddress(device
                .productSpecificId), command, payload);
    }

    /**
     * Uses the same GAIA_SEND action as sendGaiaCommand but attaches EVENT and EVENT_LEVEL extras
     * instead of GAIA_PAYLOAD, so the two requests differ only by which extras are present.
     */
    public static void sendGaiaEvent(final Context context, Device<?> device, KnownCommand command, EventId eventId, int eventLevel) {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.action.GAIA_SEND");
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device
                                .productSpecificId));
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", command);
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT", eventId);
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT_LEVEL", eventLevel);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            final Intent intent = new Intent(
                    "com.jalbebex.loop.bluetoothservice.action.GAIA_SEND");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                    BluetoothDeviceDelegate.fromAddress(device
                            .productSpecificId));
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", command);
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT", eventId);
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT_LEVEL", eventLevel);
            context.startService(intent);
        }
    }

    /**
     * Takes a ready-made delegate, so it does not call fromAddress itself. The payload array goes
     * under GAIA_PAYLOAD exactly as given.
     */
    public static void sendGaiaCommand(final Context context,
                                       final BluetoothDeviceDelegate delegate,
                                       final KnownCommand command,
                                       final byte[] payload) {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent service = null;
            try {
                service = new Intent(context,
                        Class.forName("com.jalbebex.loop.BluetoothService"));
                service.setAction("com.jalbebex.loop.bluetoothservice.action.GAIA_SEND");
                service.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", command);
                service.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_PAYLOAD", payload);
                context.startForegroundService(service);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            final Intent intent = new Intent(
                    "com.jalbebex.loop.bluetoothservice.action.GAIA_SEND");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", command);
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_PAYLOAD", payload);
            context.startService(intent);
        }
    }
}
