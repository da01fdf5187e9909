package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.ICompiledOperation;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;

import java.util.List;

/**
 * Compiled plan of a query.
 *
 * @param rootNode
 *            The datastore node in the hierarchy.
 * @param operations
 *            The compiled operations to execute.
 */
public record CompiledQueryPlan(ITreeStoreNode rootNode, List<?extends ICompiledOperation> operations) {
	/**
	 * @param rootNode
	 *            The datastore node in the hierarchy.
	 * @param operations
	 *            The compiled operations to execute.
	 */
	public CompiledQueryPlan(final ITreeStoreNode rootNode, final List<?extends ICompiledOperation> operations) {
		this.rootNode = rootNode;
		// The copy makes the operations list immutable, so later changes by the caller do not
		// affect the plan. It throws NullPointerException on a null list or a null element.
		this.operations = List.copyOf(operations);
	}
}
