/*
 * Contributes the four built-in aggregation functions, count, sum, min and max, as plugin values.
 * Each one is registered under the generic aggregation function interface and paired with its
 * implementation class.
 */
package com.ixdaro.tech.aggregation.private_.contributions;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.internal.impl.CountFunction;
import com.ixdaro.tech.aggregation.internal.impl.MaxFunction;
import com.ixdaro.tech.aggregation.internal.impl.MinFunction;
import com.ixdaro.tech.aggregation.internal.impl.SumFunction;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/**
 * Registers the aggregation functions the queries name by key (COUNT, SUM, MIN, MAX).
 */
public class AggregationRegistryContributor implements IRegistryContributor {

	@Override
	public Set<IPluginValueContribution> getPluginValueContributions() {
		// The returned set is immutable and has no defined iteration order, so callers can neither
		// add to it nor rely on the order of registration.
		return Set.of(
				new PluginValueContribution(IGenericAggregationFunction.class, CountFunction.class),
				new PluginValueContribution(IGenericAggregationFunction.class, SumFunction.class),
				new PluginValueContribution(IGenericAggregationFunction.class, MinFunction.class),
				new PluginValueContribution(IGenericAggregationFunction.class, MaxFunction.class));
	}
}
