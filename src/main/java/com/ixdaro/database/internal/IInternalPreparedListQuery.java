package com.ixdaro.database.internal;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Internal representation of a {@link IPreparedListQuery Prepared List Query}.
 */
public interface IInternalPreparedListQuery extends IPreparedListQuery {

	/**
	 * Returns the list query this prepared query was created from.
	 *
	 * @return The original list query
	 */
	ListQuery getUnderlyingQuery();

	/**
	 * Returns the {@link IPartitioning partitioning} used.
	 *
	 * @return The {@link IPartitioning partitioning} information
	 */
	IPartitioning getPartitioning();

	/**
	 * Returns the {@link INumaNodeSelector NUMA selector}.
	 *
	 * @return The underlying NUMA node selector
	 */
	INumaNodeSelector getNumaNodeSelector();

}
