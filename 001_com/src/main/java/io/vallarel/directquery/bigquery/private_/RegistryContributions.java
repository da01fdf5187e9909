/*
 * Registers BigqueryPlugin as a value contribution under the Plugin type, so the registry can find
 * it.
 */
package io.vallarel.directquery.bigquery.private_;

import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import io.vallarel.directquery.bigquery.internal.BigqueryPlugin;
import io.vallarel.runtime.internal.plugins.Plugin;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {

	@Override
	public Set<IPluginValueContribution> getPluginValueContributions() {
		// Set.of returns an immutable set holding just this one contribution.
		return Set.of(
				new PluginValueContribution(Plugin.class, BigqueryPlugin.class));
	}
}
