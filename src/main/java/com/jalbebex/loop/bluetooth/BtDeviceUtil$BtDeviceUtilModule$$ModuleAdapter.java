/*
 * Registers the module nested in BtDeviceUtil with Dagger. The constructor declares that the
 * module injects BtDeviceUtil members, has no includes or static injections, and is neither
 * complete nor a library. getBindings contributes one ProvidesBinding for each named Integer key.
 * Each binding calls back into the module instance when its get is invoked.
 */
package com.jalbebex.loop.bluetooth;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

@SuppressWarnings("unused")
public final class BtDeviceUtil$BtDeviceUtilModule$$ModuleAdapter extends ModuleAdapter<BtDeviceUtil.BtDeviceUtilModule> {
  /**
   * Same members key as the one passed by BtDeviceUtil's inject adapter, so that adapter is the
   * injection this module covers.
   */
  private static final String[] INJECTS = { "members/com.jalbebex.loop.bluetooth.BtDeviceUtil" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public BtDeviceUtil$BtDeviceUtilModule$$ModuleAdapter() {
    super(BtDeviceUtil.BtDeviceUtilModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override public void getBindings(BindingsGroup map, BtDeviceUtil.BtDeviceUtilModule module) {
    // The key strings must stay identical to those requested in BtDeviceUtil's inject adapter, or
    // the two timeout fields cannot be linked.
    map.contributeProvidesBinding("@javax.inject.Named(value=Discovery_Timeout)/java.lang.Integer", new ProvideDiscoveryTimeoutProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=Discovery_Grace_Timeout)/java.lang.Integer", new ProvideDiscoveryGraceTimeoutProvidesAdapter(module));
  }

  public static final class ProvideDiscoveryTimeoutProvidesAdapter extends ProvidesBinding<Integer> {
    private final BtDeviceUtil.BtDeviceUtilModule module;

    public ProvideDiscoveryTimeoutProvidesAdapter(BtDeviceUtil.BtDeviceUtilModule module) {
      // The second argument, true, corresponds to the @Singleton on provideDiscoveryTimeout. The
      // last two arguments name the module class and method that back this binding.
      super("@javax.inject.Named(value=Discovery_Timeout)/java.lang.Integer", true, "com.jalbebex.loop.bluetooth.BtDeviceUtil.BtDeviceUtilModule", "provideDiscoveryTimeout");
      this.module = module;
      setLibrary(false);
    }

    @Override public Integer get() {
      // Delegates to the module, which returns 15 (seconds as BtDeviceUtil uses it).
      return module.provideDiscoveryTimeout();
    }
  }

  public static final class ProvideDiscoveryGraceTimeoutProvidesAdapter extends ProvidesBinding<Integer> {
    private final BtDeviceUtil.BtDeviceUtilModule module;

    public ProvideDiscoveryGraceTimeoutProvidesAdapter(BtDeviceUtil.BtDeviceUtilModule module) {
      super("@javax.inject.Named(value=Discovery_Grace_Timeout)/java.lang.Integer", true, "com.jalbebex.loop.bluetooth.BtDeviceUtil.BtDeviceUtilModule", "provideDiscoveryGraceTimeout");
      this.module = module;
      setLibrary(false);
    }

    @Override public Integer get() {
      // Delegates to the module, which returns 5 (seconds).
      return module.provideDiscoveryGraceTimeout();
    }
  }
}
