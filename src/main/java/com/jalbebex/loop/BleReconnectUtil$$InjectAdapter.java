/*
 * Supplies Dagger with members injection for BleReconnectUtil. attach looks up a binding for each
 * of the five injected dependencies by key, getDependencies reports them so the graph can be
 * checked, and injectMembers copies each binding's value into the same-named field of an already
 * built instance. attach must run before the other two methods, since until then every binding
 * field is null.
 */
package com.jalbebex.loop;

import android.app.AlarmManager;

import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothManagerDelegate;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.LoopPreference;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<BleReconnectUtil>} implementation
 * which injects the members of {@link BleReconnectUtil}.
 */
public final class BleReconnectUtil$$InjectAdapter extends Binding<BleReconnectUtil>
{

    /**
     * Each field holds the linked binding for the same-named field of BleReconnectUtil;
     * injectMembers writes those fields directly, so they cannot be private there.
     */
    private Binding<AlarmManager> mAlarmManager;
    private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
    private Binding<BluetoothManagerDelegate> mBluetoothManager;
    private Binding<LoopPreference> mLoopPrefs;
    private Binding<PluginManager> mPluginManager;

    public BleReconnectUtil$$InjectAdapter()
    {
        // The null provide key means this binding can only inject members, never construct the
        // object; the members key must equal the entry in the module adapter's INJECTS list, and
        // false marks it as not a singleton.
        super(null, "members/com.jalbebex.loop.BleReconnectUtil", false, BleReconnectUtil.class);
    }

    /**
     * Requests the bindings for the injected fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Keys are fully qualified type names; BleReconnectUtil.class is passed as the class
        // requiring each binding, and this adapter's class loader resolves it.
        mAlarmManager = (Binding<AlarmManager>)linker
                .requestBinding("android.app.AlarmManager", BleReconnectUtil.class, getClass().getClassLoader());
        mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>)linker.requestBinding(
                "com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", BleReconnectUtil.class,
                getClass().getClassLoader());
        mBluetoothManager = (Binding<BluetoothManagerDelegate>)linker.requestBinding(
                "com.jalbebex.loop.bluetooth.BluetoothManagerDelegate", BleReconnectUtil.class,
                getClass().getClassLoader());
        mLoopPrefs = (Binding<LoopPreference>)linker
                .requestBinding("com.jalbebex.loop.util.LoopPreference", BleReconnectUtil.class,
                        getClass().getClassLoader());
        mPluginManager = (Binding<PluginManager>)linker
                .requestBinding("com.jalbebex.loop.plugin.manager.PluginManager", BleReconnectUtil.class,
                        getClass().getClassLoader());
    }

    /**
     * Adds the bindings the injected fields depend on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies)
    {
        dependencies.add(mAlarmManager);
        dependencies.add(mBluetoothAdapter);
        dependencies.add(mBluetoothManager);
        dependencies.add(mLoopPrefs);
        dependencies.add(mPluginManager);
    }

    /**
     * Injects the fields of the given object.
     */
    @Override
    public void injectMembers(BleReconnectUtil object)
    {
        object.mAlarmManager = mAlarmManager.get();
        object.mBluetoothAdapter = mBluetoothAdapter.get();
        object.mBluetoothManager = mBluetoothManager.get();
        object.mLoopPrefs = mLoopPrefs.get();
        object.mPluginManager = mPluginManager.get();
    }

}
