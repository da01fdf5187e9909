package com.ixdaro.tech.observability.internal.memory;

/** Builder of {@link AMemoryStatistic}. */
public interface IMemoryStatisticBuilder {

	/** Adds a child statistic. */
	IMemoryStatisticBuilder withChild(AMemoryStatistic child);

	/** @return the built statistic */
	AMemoryStatistic build();
}
