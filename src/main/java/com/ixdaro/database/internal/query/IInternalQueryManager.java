/*
 * Internal query manager contract that turns get-by-key, list, distinct and aggregate queries into
 * recompilable prepared forms, recompiles prepared queries, and reports the schema version. Public
 * list queries are first converted to the internal list query type, so both kinds share one
 * preparation path.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.ListQuery;

public interface IInternalQueryManager extends IQueryManager {
	IRecompilableGetByKeyQuery prepare(GetByKeyQuery query);

	IRecompilableListQuery prepare(InternalListQuery query);

	@Override
	default IRecompilableListQuery prepare(ListQuery query) {
		// The public query is converted with InternalListQuery.fromPublicListQuery, and the call
		// then goes to the internal overload, which returns the recompilable form.
		return this.prepare(InternalListQuery.fromPublicListQuery(query));
	}

	@Override
	IRecompilableDistinctQuery prepare(DistinctQuery query);

	IRecompilableAggregateQuery prepare(AggregateQuery query);

	@Override
	IInternalListQueryBuilder listQuery();

	IInternalPreparedGetByKeyQuery recompile(IInternalPreparedGetByKeyQuery query);

	IInternalPreparedListQuery recompile(IInternalPreparedListQuery query);

	IInternalPreparedDistinctQuery recompile(IInternalPreparedDistinctQuery query);

	IPreparedAggregateQuery recompile(IPreparedAggregateQuery query);

	IAggregateQueryBuilder aggregateQuery();

	boolean supportCustomQueryPartitioning(String partitionName);

	/**
	 * Returns the version upon which the underlying database is based.
	 *
	 * @return the version of the schema
	 */
	int getSchemaVersion();

}
