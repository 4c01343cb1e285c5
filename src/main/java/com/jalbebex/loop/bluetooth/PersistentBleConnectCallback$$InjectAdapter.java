/*
 * Gives Dagger members injection for PersistentBleConnectCallback. attach looks up the bindings
 * for the manager and adapter delegates by type key. getDependencies reports them to the graph,
 * and injectMembers copies their current values into the callback's two fields. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package com.jalbebex.loop.bluetooth;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PersistentBleConnectCallback$$InjectAdapter extends Binding<PersistentBleConnectCallback>
{
  private Binding<BluetoothManagerDelegate> mBluetoothManager;
  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;

  public PersistentBleConnectCallback$$InjectAdapter()
  {
    // A null provide key means this binding can only fill the fields of an existing callback and
    // never constructs one.
    super(null, "members/com.jalbebex.loop.bluetooth.PersistentBleConnectCallback", false, PersistentBleConnectCallback.class);
  }

  @Override
  public void attach(Linker linker)
  {
    this.mBluetoothManager = ((Binding)linker.requestBinding("com.jalbebex.loop.bluetooth.BluetoothManagerDelegate", PersistentBleConnectCallback.class, getClass().getClassLoader()));
    this.mBluetoothAdapter = ((Binding)linker.requestBinding("com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", PersistentBleConnectCallback.class, getClass().getClassLoader()));
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this.mBluetoothManager);
    injectMembersBindings.add(this.mBluetoothAdapter);
  }

  @Override
  public void injectMembers(PersistentBleConnectCallback callback)
  {
    callback.mBluetoothManager = ((BluetoothManagerDelegate)this.mBluetoothManager.get());
    callback.mBluetoothAdapter = ((BluetoothAdapterDelegate)this.mBluetoothAdapter.get());
  }
}
