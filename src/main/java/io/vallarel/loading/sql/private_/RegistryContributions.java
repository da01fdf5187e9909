/*
 * Contributes one value to the registry, pairing the Plugin type with SqlPlugin, so that SqlPlugin
 * can be found as one of the Plugin implementations.
 */
package io.vallarel.loading.sql.private_;

import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import io.vallarel.loading.sql.internal.SqlPlugin;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;

import java.util.Set;

/**
 * Declares SqlPlugin to the registry as a contributed implementation of Plugin.
 */
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of gives an immutable set holding just this contribution.
    return Set.of(new PluginValueContribution(Plugin.class, SqlPlugin.class));
  }
}
