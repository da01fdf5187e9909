/*
 * Forwards a delegate's callbacks only for the transactions it is allowed to see: a shadow
 * transaction reaches it only when the listener is shadow aware. transactionStarted makes the
 * decision once and stores it in proceed. Every later callback of that transaction, up to and
 * including commit or rollback, checks that flag and is either forwarded whole or dropped whole.
 */
package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

class ShadowFilterCompositeSelectionListener extends DelegateCompositeSelectionListener {

	/**
	 * Whether the wrapped {@link ShadowFilterCompositeSelectionListener#delegate} shall be called.
	 * <p>
	 * Volatile to guarantee the memory visibility for asynchronous listeners.
	 */
	protected volatile boolean proceed = true;

	public ShadowFilterCompositeSelectionListener(IAsyncCompositeSelectionListener delegate, boolean isShadowAware) {
		super(delegate, isShadowAware);
	}

	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation info) {
		// For example, when info.isShadow() is true and the listener is not shadow aware,
		// shouldProceed is false. The start, every record callback and the commit of that
		// transaction are then all dropped.
		final boolean shouldProceed = !info.isShadow() || this.isShadowAware();
		this.proceed = shouldProceed;
		if (shouldProceed) {
			this.delegate.transactionStarted(epoch, info);
		}
	}

	@Override
	public void transactionCommitted(final IEpoch epoch) {
		if (this.proceed) {
			this.proceed = true;
			this.delegate.transactionCommitted(epoch);
		}
	}

	@Override
	public void transactionRolledBack() {
		if (this.proceed) {
			this.proceed = true;
			this.delegate.transactionRolledBack();
		}
	}

	@Override
	public void recordsAddedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		// The record callbacks rely on the flag left by the most recent transactionStarted; they
		// do not check the selection id or the contents of the block.
		if (this.proceed) {
			this.delegate.recordsAddedAsync(selectionId, partitionId, records, parent);
		}
	}

	@Override
	public void recordsDeletedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (this.proceed) {
			this.delegate.recordsDeletedAsync(selectionId, partitionId, records, parent);
		}
	}

	@Override
	public void recordsUpdatedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> oldValues, IRecordBlock<? extends IRecordReader> newValues, CountedCompleter<?> parent) {
		if (this.proceed) {
			this.delegate.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
		}
	}

	@Override
	public void partitionDroppedAsync(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (this.proceed) {
			this.delegate.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, parent);
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " [proceed=" + this.proceed +
				", delegate=" + this.delegate +
				", isShadowAware=" + this.isShadowAware + "]";
	}
}
