/*
 * Internal query runner contract that adds overloads taking internal query types and sends the
 * public overloads to them. Each default method either converts a public list query to
 * InternalListQuery or casts a prepared query to its recompilable type. It then calls the matching
 * abstract overload. The static cast helper narrows a public query to an internal class with a
 * check and a descriptive error.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.query.ListQuery;

public interface IInternalQueryRunner extends IQueryRunner {
	int getMaxPartitionId(IPreparedAggregateQuery query);

	IListQueryBuilder.IListQueryRunner listQuery(InternalListQuery query);

	@Override
	default IListQueryBuilder.IListQueryRunner listQuery(ListQuery query) {
		return listQuery(InternalListQuery.fromPublicListQuery(query));
	}

	IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(IRecompilableListQuery query);

	@Override
	default IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(IPreparedListQuery query) {
		// This plain cast needs every IPreparedListQuery passed here to also implement
		// IRecompilableListQuery; any other implementation throws ClassCastException.
		return listQuery((IRecompilableListQuery) query);
	}

	IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query);

	IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(IRecompilableAggregateQuery query);

	IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IRecompilableGetByKeyQuery query);

	@Override
	default IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query) {
		return getByKeyQuery((IRecompilableGetByKeyQuery) query);
	}

	IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(IRecompilableDistinctQuery query);

	@Override
	default IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(IPreparedDistinctQuery query) {
		return distinctQuery((IRecompilableDistinctQuery) query);
	}

	static <PublicQueryT, InternalQueryT extends PublicQueryT> InternalQueryT cast(
			final PublicQueryT query,
			final Class<InternalQueryT> queryClass) {
		// A null query is not an instance, so it reaches the throw. Building that message calls
		// query.getClass(), which throws NullPointerException before the IllegalArgumentException
		// is created.
		if (queryClass.isInstance(query)) {
			return queryClass.cast(query);
		}
		throw new IllegalArgumentException("This API internally produces queries of type "
				+ queryClass.getName()
				+ " and expects such classes, but an instance of "
				+ query.getClass() + " was given.");
	}
}
