/*
 * Lets Dagger fill BtDeviceUtil's injected fields. attach looks up six bindings by key: four by
 * type and two named Integer timeouts. getDependencies reports all six as members-injection
 * dependencies. injectMembers copies each resolved value into the matching field of the target.
 * attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.jalbebex.loop.bluetooth;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.manager.PluginManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BtDeviceUtil$$InjectAdapter extends Binding<BtDeviceUtil> {

  private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
  private Binding<CheckinManager> mCheckinManager;
  private Binding<PluginManager> mPluginManager;
  private Binding<LocalBroadcastManager> mLocalBroadcastManager;
  private Binding<Integer> mDiscoveryTimeout;
  private Binding<Integer> mDiscoveryGraceTimeout;

  public BtDeviceUtil$$InjectAdapter() {
    // The members key here is the same string that the module adapter lists in INJECTS, which ties
    // this adapter to that module's injects declaration.
    super(null, "members/com.jalbebex.loop.bluetooth.BtDeviceUtil", false, BtDeviceUtil.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>) linker.requestBinding("com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", BtDeviceUtil.class, getClass().getClassLoader());
    mCheckinManager = (Binding<CheckinManager>) linker.requestBinding("com.jalbebex.loop.checkin.CheckinManager", BtDeviceUtil.class, getClass().getClassLoader());
    mPluginManager = (Binding<PluginManager>) linker.requestBinding("com.jalbebex.loop.plugin.manager.PluginManager", BtDeviceUtil.class, getClass().getClassLoader());
    mLocalBroadcastManager = (Binding<LocalBroadcastManager>) linker.requestBinding("androidx.localbroadcastmanager.content.LocalBroadcastManager", BtDeviceUtil.class, getClass().getClassLoader());
    // These two keys match the strings under which the module adapter contributes its providers.
    // That is how they resolve to the module's 15 and 5 second values.
    mDiscoveryTimeout = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=Discovery_Timeout)/java.lang.Integer", BtDeviceUtil.class, getClass().getClassLoader());
    mDiscoveryGraceTimeout = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=Discovery_Grace_Timeout)/java.lang.Integer", BtDeviceUtil.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are added to the members-injection set and none to the get set, because the adapter
    // only fills fields of an existing object and never constructs one.
    injectMembersBindings.add(mBluetoothAdapter);
    injectMembersBindings.add(mCheckinManager);
    injectMembersBindings.add(mPluginManager);
    injectMembersBindings.add(mLocalBroadcastManager);
    injectMembersBindings.add(mDiscoveryTimeout);
    injectMembersBindings.add(mDiscoveryGraceTimeout);
  }

  @Override
  public void injectMembers(BtDeviceUtil object) {
    object.mBluetoothAdapter = mBluetoothAdapter.get();
    object.mCheckinManager = mCheckinManager.get();
    object.mPluginManager = mPluginManager.get();
    object.mLocalBroadcastManager = mLocalBroadcastManager.get();
    // The target fields are primitive int, so each Integer is unboxed here. A null from the
    // binding would throw a NullPointerException.
    object.mDiscoveryTimeout = mDiscoveryTimeout.get();
    object.mDiscoveryGraceTimeout = mDiscoveryGraceTimeout.get();
  }
}
