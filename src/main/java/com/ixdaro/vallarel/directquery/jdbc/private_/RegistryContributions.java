/*
 * Contributes GenericJdbcPlugin to the Registry as a Plugin; CorePluginRegistry finds it through
 * that entry and installAll calls its install.
 */
package com.ixdaro.vallarel.directquery.jdbc.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.jdbc.internal.GenericJdbcPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // The only contribution of this connector.
    return Set.of(new PluginValueContribution(Plugin.class, GenericJdbcPlugin.class));
  }
}
