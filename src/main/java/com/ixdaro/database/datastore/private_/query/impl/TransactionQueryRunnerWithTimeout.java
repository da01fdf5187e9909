/*
 * Exposes a legacy transaction query runner as an IDatastoreView, handing the timeout and unit to
 * AQueryRunnerWithTimeout. Each view method forwards to the wrapped runner held in the inherited
 * underlying field.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Decorator which adds a timeout behavior on another {@link IDatastoreView}.
 */
public class TransactionQueryRunnerWithTimeout extends AQueryRunnerWithTimeout implements IDatastoreView {

	public TransactionQueryRunnerWithTimeout(
			final DatastoreTransactionQueryRunnerLegacy underlying,
			final long timeout,
			final TimeUnit timeUnit
	) {
		super(underlying, timeout, timeUnit);
	}

	/**
	 * The constructor hands a DatastoreTransactionQueryRunnerLegacy to the superclass, and this
	 * cast relies on underlying still holding that runner.
	 */
	private DatastoreTransactionQueryRunnerLegacy getUnderlying() {
		return (DatastoreTransactionQueryRunnerLegacy) this.underlying;
	}

	@Override
	public IDatastoreView getView() {
		// Returns the wrapped runner itself, not this decorator, so calls made on that view do not
		// pass through this class.
		return getUnderlying();
	}

	@Override
	public IStore<?> getStore(final String storeName) {
		return this.underlying.getStore(storeName);
	}

	@Override
	public IStorePartitionView getPartition(String storeName, final int partitionId) {
		return getUnderlying().getPartition(storeName, partitionId);
	}

	@Override
	public List<IStorePartitionView> getPartitions(String storeName) {
		return getUnderlying().getPartitions(storeName);
	}

	@Override
	public void flush() {
		getUnderlying().flush();
	}
}
