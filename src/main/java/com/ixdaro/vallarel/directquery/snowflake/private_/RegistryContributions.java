/*
 * Registers the Snowflake plugin class as a contribution of the Plugin type, so a registry that
 * reads these contributions can find and load it.
 */
package com.ixdaro.vallarel.directquery.snowflake.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.snowflake.internal.SnowflakePlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of returns an immutable set holding this single contribution.
    return Set.of(new PluginValueContribution(Plugin.class, SnowflakePlugin.class));
  }
}
