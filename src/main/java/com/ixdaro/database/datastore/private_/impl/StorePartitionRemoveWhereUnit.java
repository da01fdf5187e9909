/*
 * Batches compiled queries that each select records to delete on one partition. run evaluates
 * every query against the transaction's context and partition id, and passes each non-empty result
 * cursor to deleteWhere.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.records.api.ICursor;

/**
 * A pending remove on a partition.
 */
public class StorePartitionRemoveWhereUnit extends AStorePartitionRecordUnit<ICompiledQuery> implements IStorePartitionWorkUnit {


	public StorePartitionRemoveWhereUnit(int batchSize) {
		super(WorkType.REMOVE_WHERE, batchSize, ICompiledQuery.class);
	}

	@Override
	public void run(final IStorePartitionTransaction transaction, final IStorePartitionUpdate update) {
		final int size = this.batch.getLength();
		for (int i = 0; i < size; i++) {
			final ICompiledQuery cq = this.batch.elements[i];
			// try-with-resources closes each query's cursor even when deleteWhere throws.
			try (final ICursor result = cq.runOnPartition(transaction.getContext(), transaction.getPartitionId(), true)) {
				// An empty result skips deleteWhere entirely.
				if (result.hasNext()) {
					transaction.deleteWhere(result, update);
				}
			}
		}
	}


}
