package com.ixdaro.vallarel.application.private_.plugins;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;

import java.util.Collection;

/** The application {@link Plugin plugins} contributed to the {@link Registry}. */
public final class CorePluginRegistry {

  private CorePluginRegistry() {}

  /**
   * @return the contributed plugins, in contribution order
   */
  public static Collection<Plugin> plugins() {
    return Registry.getPlugin(Plugin.class).values();
  }

  /** Installs every contributed plugin. */
  public static void installAll() {
    for (final Plugin plugin : plugins()) {
      plugin.install();
    }
  }
}
