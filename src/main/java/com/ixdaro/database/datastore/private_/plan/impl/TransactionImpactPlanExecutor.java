package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.impl.MultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.plan.ITransactionOperation;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

/**
 * Runs the operations planned by the {@link TransactionPlanner} on the impact of a transaction,
 * one after the other: the initial plan when every committed store still accepts an initial
 * transaction, the incremental plan otherwise.
 */
public class TransactionImpactPlanExecutor {

	/** Operations of an initial transaction. */
	protected final List<ITransactionOperation> initialPlan;

	/** Operations of an incremental transaction. */
	protected final List<ITransactionOperation> incrementalPlan;

	/**
	 * @param initialPlan the operations of an initial transaction
	 * @param incrementalPlan the operations of an incremental transaction
	 */
	public TransactionImpactPlanExecutor(
			final List<ITransactionOperation> initialPlan,
			final List<ITransactionOperation> incrementalPlan) {
		this.initialPlan = initialPlan;
		this.incrementalPlan = incrementalPlan;
	}

	/**
	 * Applies the impact of the transaction being committed on the given stores. Each operation
	 * completes before the next one starts.
	 *
	 * @param committedStoreIds the ids of the stores committed by the transaction
	 * @param schema the schema, whose most recent version is the one before the transaction
	 */
	public void applyTransactionImpact(final int[] committedStoreIds, final MultiVersionDatastoreSchema schema) {
		final TIntSet stores = new TIntHashSet(committedStoreIds);
		boolean initial = true;
		for (final int storeId : committedStoreIds) {
			if (!schema.getStore(storeId).isInitialTransactionPossible()) {
				initial = false;
				break;
			}
		}
		final IDatastoreSchemaVersion previousVersion = schema.getMostRecentVersion();
		for (final ITransactionOperation operation : initial ? this.initialPlan : this.incrementalPlan) {
			final CompletionSync sync = new CompletionSync();
			operation.performAsync(sync, stores, previousVersion);
			sync.invoke();
		}
	}
}
