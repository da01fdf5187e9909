package com.ixdaro.tech.observability.internal.memory;

/** Memory statistic of an index (key, unique or secondary). */
public class IndexStatistic extends AMemoryStatistic {

	/** Builder of {@link IndexStatistic}. */
	public static class Builder extends AMemoryStatisticBuilder<IndexStatistic> {

		@Override
		protected IndexStatistic createStatistic() {
			return new IndexStatistic();
		}
	}
}
