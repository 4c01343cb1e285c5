/*
 * Exposes BleDeviceUtilModule to Dagger: it declares that the module injects BleDeviceUtil
 * members, and it contributes one provider that answers the BLE_Connect_Timeout Integer key by
 * calling the module's provideConnectTimeout.
 */
package com.jalbebex.loop.bluetooth;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

public final class BleDeviceUtil$BleDeviceUtilModule$$ModuleAdapter extends ModuleAdapter<BleDeviceUtil.BleDeviceUtilModule>
  {
    private static final String[] INJECTS = { "members/com.jalbebex.loop.bluetooth.BleDeviceUtil" };
    private static final Class<?>[] STATIC_INJECTIONS = {  };
    private static final Class<?>[] INCLUDES = {  };
    
    public BleDeviceUtil$BleDeviceUtilModule$$ModuleAdapter()
    {
      // After INJECTS come no static injections, false for overrides, no included modules, then
      // false for complete (matching complete = false on the module) and false for library.
      super(BleDeviceUtil.BleDeviceUtilModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }
    
    @Override
    public void getBindings(BindingsGroup map, BleDeviceUtil.BleDeviceUtilModule module)
    {
      map.contributeProvidesBinding("@javax.inject.Named(value=BLE_Connect_Timeout)/java.lang.Integer", new ProvideConnectTimeoutProvidesAdapter(module));
    }
    
    /**
     * Adapter for {@link BleDeviceUtil.BleDeviceUtilModule#provideConnectTimeout()}.
     */
    public static final class ProvideConnectTimeoutProvidesAdapter extends ProvidesBinding<Integer> 
    {
      private final BleDeviceUtil.BleDeviceUtilModule module;
      
      public ProvideConnectTimeoutProvidesAdapter(BleDeviceUtil.BleDeviceUtilModule module)
      {
        // true marks the binding as a singleton, matching @Singleton on the provider method, so
        // the graph reuses the first value it gets.
        super("@javax.inject.Named(value=BLE_Connect_Timeout)/java.lang.Integer", true, "com.jalbebex.loop.bluetooth.BleDeviceUtil.BleDeviceUtilModule", "provideConnectTimeout");
        this.module = module;
        setLibrary(false);
      }
      
      @Override
      public Integer get() {
        // Delegates to the module instance given at construction, which in the shown module always
        // yields 45.
        return module.provideConnectTimeout();
      }
    }
  }
