package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Drops partitions that were marked for dropping and have been emptied by the transaction.
 */
public class DropEmptyPartitionsOperation extends ATransactionOperation {

	/** Name of the child stopwatch measuring this operation. */
	public static final String TIMER_PERFORM = "drop-empty-partitions";

	static {
		/*
		 * We attach its timer to "schema-commit"
		 */
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	public DropEmptyPartitionsOperation(final IMultiVersionStore store) {
		super(TIMER_PERFORM, store);
	}

	@Override
	protected void doPerformAsync(final CountedCompleter<?> sync,
			final IDatastoreSchemaVersion previousVersion) {
		// Without a store transaction there is no dropped-partition set to read, so nothing is
		// dropped.
		final IStoreTransaction t = this.store.getTransaction();
		if (null != t) {
			// Returning true keeps the iteration going, so every marked partition id is visited.
			t.getDroppedPartitions().forEachKey((partitionId) -> {
				dropIfEmpty(partitionId);
				return true;
			});
		}
	}

	/**
	 * If the partition whose id is <code>partitionId</code> does exist and has no transaction or has been emptied by
	 * the transaction, deletes the partition.
	 *
	 * @param partitionId The id of the partition to try to delete.
	 */
	protected void dropIfEmpty(final int partitionId) {
		final IStoreTransaction storeStransaction = this.store.getTransaction();

		// Only called with ids taken from the dropped-partitions set. The message names the store
		// and the partition, e.g. "Trades p3".
		assert storeStransaction.getDroppedPartitions().containsKey(partitionId)
		: this.store.getMetadata().getName() + " p" + partitionId;

		final IMultiVersionStorePartition partition = storeStransaction.getMultiVersionPartition(partitionId);

		if (partition == null) {
			// Nothing to drop.
			return;
		}

		final IStorePartitionTransaction transaction = partition.getTransaction();

		// A partition without a transaction is dropped as it is. One with a transaction is dropped
		// only if the transaction left it empty; otherwise it stays.
		if ((transaction == null) || transaction.isPartitionEmpty()) {
			storeStransaction.dropPartition(partition);
		}
	}
}
