/*
 * Contributes a single registry entry binding the Plugin type to BigqueryPlugin, which is how the
 * BigQuery plugin class is offered to the registry.
 */
package com.ixdaro.vallarel.directquery.bigquery.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.bigquery.internal.BigqueryPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {
    @Override
    public Set<IPluginValueContribution> getPluginValueContributions() {
      // Set.of returns an immutable set holding just this one contribution.
      return Set.of(
          new PluginValueContribution(Plugin.class, BigqueryPlugin.class)
          );
    }
}
