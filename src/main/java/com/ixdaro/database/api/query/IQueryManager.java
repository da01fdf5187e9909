package com.ixdaro.database.api.query;

/**
 * Builds and prepares the queries of a database.
 */
public interface IQueryManager {

	/** @return a new builder of list queries */
	IListQueryBuilder listQuery();

	/** @return a new builder of distinct queries */
	IDistinctQueryBuilder distinctQuery();

	/** @return a new builder of get-by-key queries */
	IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery();

	/**
	 * @param query a list query
	 * @return the query prepared for the current schema
	 */
	IPreparedListQuery prepare(ListQuery query);

	/**
	 * @param query a distinct query
	 * @return the query prepared for the current schema
	 */
	IPreparedDistinctQuery prepare(DistinctQuery query);

	/**
	 * @param query a get-by-key query
	 * @return the query prepared for the current schema
	 */
	IPreparedGetByKeyQuery prepare(GetByKeyQuery query);
}
