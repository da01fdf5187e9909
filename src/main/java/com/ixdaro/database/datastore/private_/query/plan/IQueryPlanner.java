package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.query.IRecordQuery;

/** Computes {@link IQueryPlan} over an {@link IQueryStoreTree query store tree}. */
public interface IQueryPlanner {

	/**
	 * @param query to search for
	 * @param tree query store tree to query; the tree must have been already rightly built so as to
	 *     tackle the sub-necessary store defined in the query
	 * @return the query plan computed based on the query metadata and the applicable indexes of the
	 *     stores involved in the query.
	 */
	IQueryPlan getPlan(IRecordQuery query, IQueryStoreTree tree);
}
