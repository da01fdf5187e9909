package com.ixdaro.tech.partitioning.internal.select;

import gnu.trove.set.TIntSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps the partitions every one of its selectors keeps.
 */
public class AndPartitionSelector implements IPartitionSelector {

	/** The selectors, applied in turn. */
	protected final List<IPartitionSelector> selectors;

	/**
	 * @param selectors the selectors
	 */
	public AndPartitionSelector(final List<IPartitionSelector> selectors) {
		this.selectors = List.copyOf(selectors);
	}

	@Override
	public TIntSet getPartitionsToRunOn(final TIntSet partitionIds, final Map<String, Object> parameters) {
		TIntSet result = partitionIds;
		for (final IPartitionSelector selector : this.selectors) {
			if (result.isEmpty()) {
				break;
			}
			result = selector.getPartitionsToRunOn(result, parameters);
		}
		return result;
	}

	@Override
	public String toString() {
		return "AndPartitionSelector" + this.selectors;
	}
}
