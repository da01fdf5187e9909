package com.ixdaro.tech.observability.internal.memory;

/** Memory statistic of a reference between two stores. */
public class ReferenceStatistic extends AMemoryStatistic {

	/** Builder of {@link ReferenceStatistic}. */
	public static class Builder extends AMemoryStatisticBuilder<ReferenceStatistic> {

		@Override
		protected ReferenceStatistic createStatistic() {
			return new ReferenceStatistic();
		}
	}
}
