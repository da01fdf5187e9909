package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.datastore.private_.query.plan.IQueryPlanner;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.ICursor;

/**
 * Interface an object used to create and run queries.
 *
 */
public interface IQueryManager extends IQueryRunner {

	/**
	 * @return the current epoch the query should be compiled for and prepared on.
	 */
	IEpoch getEpoch();

	/**
	 * Compile a query with the current state of the bound transaction.
	 *
	 * @param query the query to compile
	 * @return the compiled query
	 * @throws InvalidQueryException if the query is invalid for this schema
	 */
	ICompiledQuery compile(final IRecordQuery query) throws InvalidQueryException;

	/**
	 * Execute the compiled query and wrap the results.
	 *
	 * @param query the compiled query to execute
	 * @return the cursor on which the associated operation can be performed
	 */
	ICursor execute(final ICompiledQuery query);

	/**
	 * Return a new dictionary specification based on a given query.
	 *
	 * @param query the query for which the dictionary specification will be computed
	 * @return a {@link IDictionaryProvider dictionary specification}
	 */
	IDictionaryProvider getResultDictionaries(IRecordQuery query);

	/**
	 * Create a new query manager on with some {@link IQueryPlanner} to be used.
	 *
	 * @param queryPlanner the expected {@link IQueryPlanner planner} to be used in the process of
	 *            the execution of new queries
	 *
	 * @return a new manager that has this planner
	 */
	@Override
	IQueryManager withQueryPlanner(IQueryPlanner queryPlanner);
}
