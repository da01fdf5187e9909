/*
 * Contributes the Redshift plugin to the registry. It returns a single immutable contribution that
 * registers RedshiftPlugin under the Plugin type, so the plugin and its database API factory are
 * included wherever Plugin contributions are collected.
 */
package com.ixdaro.vallarel.directquery.redshift.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.redshift.internal.RedshiftPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    return Set.of(new PluginValueContribution(Plugin.class, RedshiftPlugin.class));
  }
}
