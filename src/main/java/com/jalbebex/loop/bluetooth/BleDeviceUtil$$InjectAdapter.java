/*
 * Wires the five injected fields of BleDeviceUtil through Dagger's linker. attach looks up one
 * binding per field by its key. getDependencies reports those bindings as member-injection
 * dependencies so the graph can check that each one exists. injectMembers then copies each
 * binding's value into the target object, so attach must run before injectMembers, because the
 * binding fields start out null.
 */
package com.jalbebex.loop.bluetooth;

import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.manager.PluginManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BleDeviceUtil$$InjectAdapter extends Binding<BleDeviceUtil>
  {
    private Binding<BluetoothManagerDelegate> mBluetoothManager;
    private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
    private Binding<PluginManager> mPluginManager;
    private Binding<CheckinManager> mCheckinManager;
    private Binding<Integer> mConnectTimeout;
    
    public BleDeviceUtil$$InjectAdapter()
    {
      // No provides key is passed because this binding only injects members, and false marks it as
      // not a singleton.
      super(null, "members/com.jalbebex.loop.bluetooth.BleDeviceUtil", false, BleDeviceUtil.class);
    }
    
    @Override
    public void attach(Linker linker)
    {
      this.mBluetoothManager = (Binding)linker.requestBinding("com.jalbebex.loop.bluetooth.BluetoothManagerDelegate", BleDeviceUtil.class, getClass().getClassLoader());
      this.mBluetoothAdapter = (Binding)linker.requestBinding("com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", BleDeviceUtil.class, getClass().getClassLoader());
      this.mPluginManager = (Binding)linker.requestBinding("com.jalbebex.loop.plugin.manager.PluginManager", BleDeviceUtil.class, getClass().getClassLoader());
      this.mCheckinManager = (Binding)linker.requestBinding("com.jalbebex.loop.checkin.CheckinManager", BleDeviceUtil.class, getClass().getClassLoader());
      // The key carries the @Named qualifier, so it resolves only to the Integer bound under
      // BLE_Connect_Timeout and not to any plain Integer.
      this.mConnectTimeout = (Binding)linker.requestBinding("@javax.inject.Named(value=BLE_Connect_Timeout)/java.lang.Integer", BleDeviceUtil.class, getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      injectMembersBindings.add(mBluetoothManager);
      injectMembersBindings.add(mBluetoothAdapter);
      injectMembersBindings.add(mPluginManager);
      injectMembersBindings.add(mCheckinManager);
      injectMembersBindings.add(this.mConnectTimeout);
    }
    
    @Override
    public void injectMembers(BleDeviceUtil object)
    {
      object.mBluetoothManager = mBluetoothManager.get();
      object.mBluetoothAdapter = mBluetoothAdapter.get();
      object.mPluginManager = mPluginManager.get();
      object.mCheckinManager = mCheckinManager.get();
      // The boxed Integer is unboxed into BleDeviceUtil's primitive int field.
      object.mConnectTimeout = mConnectTimeout.get().intValue();
    }
  }
