package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.plan.IOperation;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlan;

import java.util.List;

/**
 * A plan describing the way to evaluate a query.
 * <p>
 * It is a list of abstract operations to perform in order to evaluate the query.
 *
 */
public class QueryPlan implements IQueryPlan {

	/**
	 * The operation to apply for the evaluation of the query.
	 */
	protected final List<IOperation> operations;

	/**
	 * Constructor.
	 *
	 * @param operations The operations applying the query.
	 */
	public QueryPlan(final List<IOperation> operations) {
		// The list is kept as given, and getOperations returns the same instance.
		this.operations = operations;
	}

	@Override
	public int getCost() {
		// The plan cost is the sum of the operation costs, and an empty plan costs 0.
		int cost = 0;
		for (final IOperation o : this.operations) {
			cost += o.getCost();
		}
		return cost;
	}

	@Override
	public List<IOperation> getOperations() {
		return this.operations;
	}

	@Override
	public String toString() {
		// Example: operation summaries a and b give [[a][b]]; no operations give [].
		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (final IOperation o : this.operations) {
			sb.append("[").append(o.getSummary()).append("]");
		}
		sb.append("]");
		return sb.toString();
	}

}
