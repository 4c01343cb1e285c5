/*
 * Registers the callback's nested module with Dagger. Its only injection target is the callback's
 * members key, it has no static injections or included modules, and it is marked incomplete, so
 * the bindings it needs may come from other modules.
 */
package com.jalbebex.loop.bluetooth;

import dagger.internal.ModuleAdapter;

public final class PersistentBleConnectCallback$AdaptableBluetoothGattCallbackModule$$ModuleAdapter extends ModuleAdapter<PersistentBleConnectCallback.AdaptableBluetoothGattCallbackModule>
{
  private static final String[] INJECTS = { "members/com.jalbebex.loop.bluetooth.PersistentBleConnectCallback" };
  private static final Class<?>[] STATIC_INJECTIONS = new Class[0];
  private static final Class<?>[] INCLUDES = new Class[0];

  public PersistentBleConnectCallback$AdaptableBluetoothGattCallbackModule$$ModuleAdapter()
  {
    super(PersistentBleConnectCallback.AdaptableBluetoothGattCallbackModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }
}
