package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;

/**
 * Runs queries on one version of a database.
 */
public interface IQueryRunner {

	/**
	 * @param query a list query
	 * @return its runner
	 */
	IListQueryBuilder.IListQueryRunner listQuery(ListQuery query);

	/**
	 * @param query a prepared list query
	 * @return the stage taking its parameters
	 */
	IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(IPreparedListQuery query);

	/**
	 * @param query a distinct query
	 * @return its runner
	 */
	IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query);

	/**
	 * @param query a prepared distinct query
	 * @return the stage taking its parameters
	 */
	IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
			IPreparedDistinctQuery query);

	/**
	 * @param query a get-by-key query
	 * @return the stage taking the key
	 */
	IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(GetByKeyQuery query);

	/**
	 * @param query a prepared get-by-key query
	 * @return the stage taking the key
	 */
	IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query);

	/**
	 * @param query a prepared aggregate query
	 * @return the stage taking its parameters
	 */
	IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			IPreparedAggregateQuery query);

	/** @return the runner of the statistics queries */
	IStatisticsQueryRunner statistics();
}
