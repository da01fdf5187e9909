package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.plan.ITransactionOperation;

import gnu.trove.set.TIntSet;

import java.util.concurrent.CountedCompleter;

/**
 * Abstract implementation of an {@link ITransactionOperation} based on a {@link IMultiVersionStore}.
 */
public abstract class ATransactionOperation implements ITransactionOperation {

	/** The name of the operation. */
	protected final String name;

	/** The concerned store. */
	protected final IMultiVersionStore store;

	/**
	 * Primary constructor.
	 *
	 * @param name The name of the operation.
	 * @param store The concerned store.
	 */
	protected ATransactionOperation(final String name, final IMultiVersionStore store) {
		super();
		this.name = name;
		this.store = store;
	}

	@Override
	public void performAsync(
			final CountedCompleter<?> sync,
			final TIntSet lockedStores,
			final IDatastoreSchemaVersion previousVersion) {
		// The operation runs only when its store is among the stores locked by the commit.
		// Otherwise nothing is scheduled and the sync's pending count is left untouched.
		if (lockedStores.contains(this.store.getMetadata().getId())) {
			doPerformAsync(sync, previousVersion);
		}
	}

	/**
	 * Effectively starts the concrete operation.
	 *
	 * @param sync The main sync.
	 * @param previousVersion The version of schema before the commit has taken place.
	 */
	protected abstract void doPerformAsync(
			final CountedCompleter<?> sync,
			final IDatastoreSchemaVersion previousVersion);

	@Override
	public String getName() {
		// Subclasses pass their stopwatch timer name as the name, so an operation's name matches
		// its timer.
		return this.name;
	}

}
