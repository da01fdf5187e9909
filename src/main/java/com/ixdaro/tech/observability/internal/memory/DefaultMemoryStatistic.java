/*
 * A memory statistic with no members of its own; its Builder supplies the empty instance that
 * AMemoryStatisticBuilder.build fills.
 */
package com.ixdaro.tech.observability.internal.memory;

/** Plain memory statistic. */
public class DefaultMemoryStatistic extends AMemoryStatistic {

	/** Builder of {@link DefaultMemoryStatistic}. */
	public static class Builder extends AMemoryStatisticBuilder<DefaultMemoryStatistic> {

		@Override
		protected DefaultMemoryStatistic createStatistic() {
			return new DefaultMemoryStatistic();
		}
	}
}
