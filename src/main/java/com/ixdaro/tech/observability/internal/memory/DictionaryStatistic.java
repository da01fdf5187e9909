package com.ixdaro.tech.observability.internal.memory;

/** Memory statistic of a dictionary. */
public class DictionaryStatistic extends AMemoryStatistic {

	/** Builder of {@link DictionaryStatistic}. */
	public static class Builder extends AMemoryStatisticBuilder<DictionaryStatistic> {

		@Override
		protected DictionaryStatistic createStatistic() {
			return new DictionaryStatistic();
		}
	}
}
