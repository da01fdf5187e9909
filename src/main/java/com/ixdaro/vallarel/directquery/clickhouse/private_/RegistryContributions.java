/*
 * Adds one plugin value contribution, which registers the ClickhousePlugin class under the Plugin
 * type.
 */
package com.ixdaro.vallarel.directquery.clickhouse.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.clickhouse.internal.ClickhousePlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/**
 * Default class for RegistryContribution for this plugin.
 *
 */
@SuppressWarnings("unused")
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of returns an unmodifiable set that holds just this one contribution.
    return Set.of(new PluginValueContribution(Plugin.class, ClickhousePlugin.class));
  }
}
