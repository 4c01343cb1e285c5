package com.jalbebex.loop.plugin.miscplugin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
