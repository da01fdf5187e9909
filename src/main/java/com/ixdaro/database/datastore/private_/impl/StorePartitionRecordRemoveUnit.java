/*
 * Batches records to remove from one partition; run hands each one, in batch order, to the
 * transaction's deleteRecord along with the shared update.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A pending remove of multiple records on a partition.
 */
public class StorePartitionRecordRemoveUnit extends AStorePartitionRecordUnit<IRecordReader> {

	public StorePartitionRecordRemoveUnit(int batchSize) {
		super(IStorePartitionWorkUnit.WorkType.REMOVE, batchSize, IRecordReader.class);
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate update) {
		final int size = this.batch.getLength();
		for (int i = 0; i < size; i++) {
			transaction.deleteRecord(this.batch.elements[i], update);
			// Clearing the slot drops the batch's reference to the record once the transaction has
			// deleted it.
			this.batch.elements[i] = null;
		}
	}

}
