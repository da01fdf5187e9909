package com.ixdaro.tech.observability.internal.memory;

/** Builder of {@link AMemoryStatistic}. */
public interface IMemoryStatisticBuilder {

	/** Adds a child statistic. */
	IMemoryStatisticBuilder withChild(AMemoryStatistic child);

	/** Sets the name of the statistic. */
	IMemoryStatisticBuilder withName(String name);

	/** Records the classes that created the statistic. */
	IMemoryStatisticBuilder withCreatorClasses(Class<?>... classes);

	/** @return the built statistic */
	AMemoryStatistic build();
}
