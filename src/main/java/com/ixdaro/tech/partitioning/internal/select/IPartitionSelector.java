package com.ixdaro.tech.partitioning.internal.select;

import gnu.trove.set.TIntSet;
import java.util.Map;

/**
 * Selects, among partitions, those a query must run on.
 */
@FunctionalInterface
public interface IPartitionSelector {

	/**
	 * @param partitionIds the candidate partitions
	 * @param parameters the parameters of the query
	 * @return the partitions to run on, among the candidates
	 */
	TIntSet getPartitionsToRunOn(TIntSet partitionIds, Map<String, Object> parameters);
}
