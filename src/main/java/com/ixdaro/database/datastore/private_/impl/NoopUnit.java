/*
 * A work unit that claims only NOOP work, does nothing when run or when its worker fails, and
 * always reports itself as read-only.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;

public class NoopUnit implements IStorePartitionWorkUnit {

	public static final IStorePartitionWorkUnit INSTANCE = new NoopUnit();

	@Override
	public boolean consume(final Object t, WorkType type) {
		// The payload object is ignored; only the work type decides whether this unit takes the
		// work.
		return type == WorkType.NOOP;
	}

	@Override
	public void run(
										 final IStorePartitionTransaction transaction,
										 final IStorePartitionUpdate previousUpdate) {
		// Nothing to do
	}

	@Override
	public void onWorkerException(final Throwable t) {
		// Nothing to do
	}

	@Override
	public void markReadOnly() {
		// Nothing to do
	}

	@Override
	public boolean isReadOnly() {
		// Stays true whether or not markReadOnly was called, since this unit never writes.
		return true;
	}

}
