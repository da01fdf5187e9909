package com.ixdaro.database.datastore.private_.query.plan;

import java.util.List;

/**
 * Represents a query plan.
 *
 */
public interface IQueryPlan {

	/**
	 * Retrieve the estimated cost of this plan
	 *
	 * @return the estimated cost associated with this plan
	 */
	int getCost();

	/**
	 * Retrieve the list of subsequent {@link IOperation operations} to be performed to solve this
	 * query.
	 *
	 * @return the associated list of operations.
	 */
	List<IOperation> getOperations();
}
