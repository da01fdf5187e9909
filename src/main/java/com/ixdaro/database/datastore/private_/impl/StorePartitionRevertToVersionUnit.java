/*
 * Carries a target version for reverting a partition's record set. doConsume accepts the first
 * REVERT_TO_VERSION item. run unwraps that item and calls revertToVersion on the transaction's
 * records.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;

import java.util.Optional;

/**
 * A pending revert of a partition.
 */
public class StorePartitionRevertToVersionUnit extends AStorePartitionWorkUnit implements IStorePartitionWorkUnit {

	/**
	 * Null until consumed, which is how doConsume knows the slot is free; an empty Optional counts
	 * as a consumed value.
	 */
	protected Optional<IRecordSetVersion> targetVersion;

	@Override
	public void run(final IStorePartitionTransaction transaction, final IStorePartitionUpdate update) {
		// An empty target reaches revertToVersion as null.
		IRecordSetVersion version = targetVersion.orElse(null);
		transaction.getRecords().revertToVersion(version, transaction);
	}

	@Override
	public void onWorkerException(final Throwable t) {
		//noop
	}

	@Override
	protected boolean doConsume(Object data, WorkType type) {
		if (type == WorkType.REVERT_TO_VERSION && targetVersion == null) {
			//consume once only
			targetVersion = (Optional<IRecordSetVersion>) data;
			return true;
		}
		return false;
	}

}
