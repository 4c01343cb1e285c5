/*
 * Registers with a Dagger 1 object graph the seven bindings that LoopApplication.AndroidModule
 * supplies, plus members injection of LoopApplication. getBindings gives the graph one
 * ProvidesBinding per type, keyed by that type's fully qualified name. Each binding keeps the
 * module instance and, in get(), calls the matching module method. Five bindings are flagged
 * singleton, so the graph caches their first result. The CheckinManager and PluginManager bindings
 * are not flagged, so their module method runs on every lookup.
 */
package com.jalbebex.loop;

import android.app.AlarmManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothManagerDelegate;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.LoopPreference;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

public final class LoopApplication$AndroidModule$$ModuleAdapter extends ModuleAdapter<LoopApplication.AndroidModule> {
  /**
   * Keys in Dagger's members-injection form. This entry lets the graph inject fields of
   * LoopApplication, and it must stay in step with the injects list in the module annotation.
   */
  private static final String[] INJECTS = {
     "members/com.jalbebex.loop.LoopApplication",
  };

  /**
   * There are no static injections and no included modules, so every binding this adapter
   * contributes comes from getBindings.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  private static final Class<?>[] INCLUDES = {
  };

  public LoopApplication$AndroidModule$$ModuleAdapter() {
    // The arguments are, in order: the module class, the injectable keys, the static injections,
    // overrides set to false, the includes, complete set to true and library set to true. Complete
    // holds because no provider method takes a parameter. Library means bindings nobody uses are
    // not reported as errors.
    super(LoopApplication.AndroidModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * The graph calls this with the live module instance. Each key string must exactly match the
   * fully qualified name used where the type is injected, or the lookup finds no binding. Adding a
   * provider method to the module needs a matching line here and a new adapter class below.
   */
  @Override
  public void getBindings(BindingsGroup map, LoopApplication.AndroidModule module) {
    map.contributeProvidesBinding("com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", new ProvideBluetoothAdapterProvidesAdapter(module));
    map.contributeProvidesBinding("com.jalbebex.loop.bluetooth.BluetoothManagerDelegate", new ProvideBluetoothManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.AlarmManager", new ProvideAlarmManagerProvidesAdapter(module));
    map.contributeProvidesBinding("androidx.localbroadcastmanager.content.LocalBroadcastManager", new ProvideLocalBroadcastManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.jalbebex.loop.util.LoopPreference", new ProvideLoopPrefsProvidesAdapter(module));
    map.contributeProvidesBinding("com.jalbebex.loop.checkin.CheckinManager", new ProvideCheckinManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.jalbebex.loop.plugin.manager.PluginManager", new ProvidePluginManagerProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#providePluginManager()} method.
   */
  public static final class ProvidePluginManagerProvidesAdapter extends ProvidesBinding<PluginManager> {
    /**
     * The module instance is captured at construction and get() delegates to it, so the adapter
     * holds no state of its own.
     */
    private final LoopApplication.AndroidModule module;

    public ProvidePluginManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      // NOT_SINGLETON means the graph does not cache the result, so every injection calls
      // providePluginManager again. Whether the same object comes back is decided by
      // PluginManager.get().
      super("com.jalbebex.loop.plugin.manager.PluginManager", NOT_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "providePluginManager");
      this.module = module;
      // This flag mirrors library = true on the module, so a binding that goes unused is not a
      // graph error.
      setLibrary(true);
    }

    @Override
    public PluginManager get() {
      return module.providePluginManager();
    }
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#provideCheckinManager()} method.
   */
  public static final class ProvideCheckinManagerProvidesAdapter extends ProvidesBinding<CheckinManager> {
    private final LoopApplication.AndroidModule module;

    public ProvideCheckinManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      // Also NOT_SINGLETON, matching the missing @Singleton on provideCheckinManager, so each
      // injection calls CheckinManager.getInstance with the application again.
      super("com.jalbebex.loop.checkin.CheckinManager", NOT_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "provideCheckinManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public CheckinManager get() {
      return module.provideCheckinManager();
    }
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#provideLoopPrefs()} method.
   */
  public static final class ProvideLoopPrefsProvidesAdapter extends ProvidesBinding<LoopPreference> {
    private final LoopApplication.AndroidModule module;

    public ProvideLoopPrefsProvidesAdapter(LoopApplication.AndroidModule module) {
      // IS_SINGLETON comes from @Singleton on provideLoopPrefs. The graph calls the module method
      // once and reuses that LoopPreference for every later injection.
      super("com.jalbebex.loop.util.LoopPreference", IS_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "provideLoopPrefs");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public LoopPreference get() {
      return module.provideLoopPrefs();
    }
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#provideLocalBroadcastManager()} method.
   */
  public static final class ProvideLocalBroadcastManagerProvidesAdapter extends ProvidesBinding<LocalBroadcastManager> {
    private final LoopApplication.AndroidModule module;

    public ProvideLocalBroadcastManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      super("androidx.localbroadcastmanager.content.LocalBroadcastManager", IS_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "provideLocalBroadcastManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public LocalBroadcastManager get() {
      return module.provideLocalBroadcastManager();
    }
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#provideAlarmManager()} method.
   */
  public static final class ProvideAlarmManagerProvidesAdapter extends ProvidesBinding<AlarmManager> {
    private final LoopApplication.AndroidModule module;

    public ProvideAlarmManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      // The AlarmManager is fetched from the application once, on first injection, and the graph
      // then keeps returning that same reference.
      super("android.app.AlarmManager", IS_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "provideAlarmManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AlarmManager get() {
      return module.provideAlarmManager();
    }
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#provideBluetoothManager() } method.
   */
  public static final class ProvideBluetoothManagerProvidesAdapter extends ProvidesBinding<BluetoothManagerDelegate> {
    private final LoopApplication.AndroidModule module;

    public ProvideBluetoothManagerProvidesAdapter(LoopApplication.AndroidModule module) {
      super("com.jalbebex.loop.bluetooth.BluetoothManagerDelegate", IS_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "provideBluetoothManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public BluetoothManagerDelegate get() {
      return module.provideBluetoothManager();
    }
  }

  /**
   * A {@link ProvidesBinding } implementation which creates instances using the {@link LoopApplication.AndroidModule}'s
   * {@link LoopApplication.AndroidModule#provideBluetoothAdapter() } method.
   */
  public static final class ProvideBluetoothAdapterProvidesAdapter extends ProvidesBinding<BluetoothAdapterDelegate> {
    private final LoopApplication.AndroidModule module;

    public ProvideBluetoothAdapterProvidesAdapter(LoopApplication.AndroidModule module) {
      // As a singleton, BluetoothAdapter.getDefaultAdapter() is evaluated only on first use. The
      // adapter captured then, which is null on a device without Bluetooth, stays in the delegate
      // for the life of the graph.
      super("com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", IS_SINGLETON, "com.jalbebex.loop.LoopApplication.AndroidModule", "provideBluetoothAdapter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public BluetoothAdapterDelegate get() {
      return module.provideBluetoothAdapter();
    }
  }
}
