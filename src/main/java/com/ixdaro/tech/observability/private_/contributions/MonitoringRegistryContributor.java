/*
 * Registers the observability module's default implementations with the registry: the health event
 * dispatcher and the standard logger factory, each contributed under the name Default.
 */
package com.ixdaro.tech.observability.private_.contributions;

import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.internal.apm.ILoggerFactory;
import com.ixdaro.tech.observability.internal.health.HealthEventDispatcher;
import com.ixdaro.tech.observability.private_.apm.StandardLoggerFactory;

import java.util.Set;

/** Registry contributor for the "Observability" module. */
public class MonitoringRegistryContributor implements IRegistryContributor {

  @Override
  public Set<ITypeContribution> getTypeContributions() {
    // Set.of builds an unmodifiable set and throws IllegalArgumentException on duplicate elements,
    // so adding a contribution equal to an existing one fails when this method runs.
    return Set.of(
        new TypeContribution(
            IHealthEventDispatcher.class, HealthEventDispatcher.class, "Default"),
        new TypeContribution(ILoggerFactory.class, StandardLoggerFactory.class, "Default"));
  }
}
