package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.impl.StorePartitionUpdateWhereUnit;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Operation submitting the updatewhere on all the records of each non-empty partition
 * of the store transaction.
 */
public class InitialSubmitUpdateWhereTriggersOperation extends ATransactionOperation {

	/** The updatewhere to process. */
	protected final IUpdateWhereInfo updateWhereTriggerInfo;

	/** Name of the child stopwatch measuring this operation. */
	public static final String TIMER_PUBLISH = "init-submitupdatewheretriggers";

	static {
		/*
		 * We attach its timer to "schema-commit"
		 */
		StopWatch.get().setChild(TIMER_PUBLISH, "schema-commit");
	}


	public InitialSubmitUpdateWhereTriggersOperation(
			final IMultiVersionStore baseStore,
			final IUpdateWhereInfo updateWhereTriggerInfo) {
		super(TIMER_PUBLISH,  baseStore);
		this.updateWhereTriggerInfo = updateWhereTriggerInfo;
	}

	@Override
	public void doPerformAsync(
			final CountedCompleter<?> sync,
			final IDatastoreSchemaVersion previousVersion) {
		final IStoreTransaction storeTransaction = this.store.getTransaction();
		// Without a store transaction nothing is submitted. This operation never raises the sync's
		// pending count.
		if (null == storeTransaction) {
			return;
		}

		// Submit the updatewhere on all the records of each partition
		for (int p = 0; p <= storeTransaction.getMaxPartitionId(); p++) {
			final IStorePartitionTransaction partitionTx = storeTransaction.getPartition(p);

			if (partitionTx != null) {
				final IRecordSetTransaction records = partitionTx.getRecords();
				// Partitions with a null or empty record set are skipped, so no updatewhere is
				// submitted for them.
				if ((records != null) && (!records.isEmpty())) {
					// Covers every record, with a range from 0 to records.size() (e.g. 0 to 500
					// for 500 records) and no row bitmap.
					partitionTx.submitUpdateWhere(new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(
							this.updateWhereTriggerInfo,
							0,
							records.size(),
							null));
				}
			}
		}
	}
}
