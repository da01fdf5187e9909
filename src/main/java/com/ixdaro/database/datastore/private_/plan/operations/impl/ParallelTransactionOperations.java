package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.plan.ITransactionOperation;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link ITransactionOperation} that wraps multiple nested {@link ITransactionOperation} which can be performed in
 * parallel.
 */
public class ParallelTransactionOperations implements ITransactionOperation {

	/** The name of the operation. */
	protected final String operationName;

	/** The collection of operations to perform. */
	protected final Collection<? extends ITransactionOperation> operations;

	/**
	 * Constructor.
	 *
	 * @param operationName the name of the operation
	 * @param operations    the operations to perform in parallel
	 */
	public ParallelTransactionOperations(
			final String operationName,
			final Collection<? extends ITransactionOperation> operations
	) {
		this.operationName = operationName;
		this.operations = operations;
	}

	@Override
	public void performAsync(
			final CountedCompleter<?> sync,
			final TIntSet lockedStores,
			final IDatastoreSchemaVersion previousVersion
	) {
		// Calls every nested operation with the same sync, locked stores and previous version, one
		// after another on the calling thread. Any parallel work is whatever each operation forks
		// under sync. An empty collection starts nothing.
		for (final ITransactionOperation op : this.operations) {
			op.performAsync(sync, lockedStores, previousVersion);
		}
	}

	@Override
	public String getName() {
		return this.operationName;
	}
}
