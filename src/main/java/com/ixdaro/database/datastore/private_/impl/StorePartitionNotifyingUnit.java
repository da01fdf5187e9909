/*
 * Work unit that carries a CountedCompleter through a partition's work queue. doConsume keeps only
 * the first NOTIFIES item it is given. run flushes the partition and then calls tryComplete on
 * that completer. A worker failure completes it exceptionally instead.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;

import java.util.concurrent.CountedCompleter;

public class StorePartitionNotifyingUnit extends AStorePartitionWorkUnit implements IStorePartitionWorkUnit {

	protected volatile CountedCompleter<?> completer;

	@Override
	protected boolean doConsume(Object data, WorkType type) {
		if (type == WorkType.NOTIFIES && completer == null) {
			//consume once only
			completer = (CountedCompleter<?>) data;
			return true;
		}
		return false;
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate update) {
		// Flush again with the completer only if the first flush went through.
		if (transaction.flushPartitionNonBlocking(null)) {
			transaction.flushPartitionNonBlocking(completer);
		}
		// Reached whether or not either flush succeeded, so every run signals the completer
		// exactly once.
		completer.tryComplete();
	}

	@Override
	public void onWorkerException(Throwable t) {
		if (completer != null) {
			completer.completeExceptionally(t);
		}
	}

}
