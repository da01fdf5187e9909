/*
 * Batches records to add on one partition; run hands each one, in batch order, to the
 * transaction's addRecord along with the shared update.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A pending add of multiple records on a partition.
 */
public class StorePartitionRecordAddUnit extends AStorePartitionRecordUnit<IRecordReader> {

	public StorePartitionRecordAddUnit(int batchSize) {
		super(IStorePartitionWorkUnit.WorkType.ADD, batchSize, IRecordReader.class);
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate update) {
		final int size = this.batch.getLength();
		for (int i = 0; i < size; i++) {
			transaction.addRecord(this.batch.elements[i], update);
			// Clearing the slot drops the batch's reference to the record once the transaction has
			// added it.
			this.batch.elements[i] = null;
		}
	}

}
