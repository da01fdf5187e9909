package com.ixdaro.database.datastore.private_.partitioning.select.impl;

import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;

import gnu.trove.set.TIntSet;

import java.util.Map;

/**
 * No partition can be skipped, meaning that all the available partitions have
 * to be run on.
 *
 */
public class SkipNonePartitionSelector implements IPartitionSelector {

	/**
	 * Singleton instance of {@link SkipNonePartitionSelector}.
	 */
	public static final SkipNonePartitionSelector INSTANCE = new SkipNonePartitionSelector();

	/**
	 * Constructor.
	 */
	protected SkipNonePartitionSelector() {
		super();
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, final Map<String, Object> parameters) {
		// Returns the very set passed in, not a copy. A caller that changes the result also
		// changes the input.
		return availablePartitions;
	}
}
