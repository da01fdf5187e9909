package com.ixdaro.database.internal.query;

import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;

/**
 * Stages of the internal list query builders.
 */
public interface InternalListQueryBuilders {

	/**
	 * The stage following a custom partitioning: the NUMA node selector.
	 *
	 * @param <T> the stage that follows
	 */
	interface IListQueryBuilderWithPartitioning<T> {

		/**
		 * @param selector the NUMA node selector
		 * @return the next stage
		 */
		T withCustomNumaNodeSelector(INumaNodeSelector selector);
	}
}
