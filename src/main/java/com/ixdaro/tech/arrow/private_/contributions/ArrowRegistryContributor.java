/*
 * Tells the registry framework that ArrowVectorFeederExtendedPlugin supplies IArrowVectorFeeder
 * implementations, under the label "Default".
 */
package com.ixdaro.tech.arrow.private_.contributions;

import com.ixdaro.tech.arrow.internal.write.IArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.impl.ArrowVectorFeederExtendedPlugin;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;

import java.util.Set;

public class ArrowRegistryContributor implements IRegistryContributor {
	
	@Override
	public Set<IExtendedPluginContribution> getExtendedPluginContributions() {
		// Set.of returns an immutable set holding this single contribution.
		return Set.of(
			new ExtendedPluginContribution(
				IArrowVectorFeeder.class,
				ArrowVectorFeederExtendedPlugin.class,
				"Default"
			)
		);
	}
}
