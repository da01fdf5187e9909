package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Internal view of a {@link IPreparedListQuery prepared list query}.
 */
public interface IInternalPreparedListQuery extends com.ixdaro.database.internal.IInternalPreparedListQuery {

	/** @return the list query this one was prepared from */
	ListQuery getUnderlyingQuery();

	/** @return the partitioning of the query */
	IPartitioning getPartitioning();

	/** @return the NUMA node selector of the query */
	INumaNodeSelector getNumaNodeSelector();
}
