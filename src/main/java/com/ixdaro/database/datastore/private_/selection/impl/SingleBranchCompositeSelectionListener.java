package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link DelegateCompositeSelectionListener} that forwards updates from only one branch to an
 * {@link IAsyncCompositeSelectionListener}.
 *
 *
 * @see #transactionStarted(IEpoch, ITransactionInformation) transactionStarted(...) for details
 *         on transaction filtering
 */
class SingleBranchCompositeSelectionListener extends DelegateCompositeSelectionListener {

	/** The branch on which updates should be forwarded. */
	protected final String branch;
	/** Whether the current transaction should be ignored. */
	protected volatile boolean ignoreTransaction = true;

	/**
	 * Constructor.
	 *
	 * @param delegate The {@link IAsyncCompositeSelectionListener} to delegate to
	 * @param branch The branch on which updates should be forwarded
	 */
	public SingleBranchCompositeSelectionListener(
			final IAsyncCompositeSelectionListener delegate,
			final String branch) {
		// This listener is never shadow aware, so it does not filter on shadow transactions
		// itself.
		super(delegate, false);
		this.branch = branch;
	}

	/**
	 * Forwards the call to its parent if {@code info} concerns the targeted {@link #branch}. The
	 * following calls of the transaction are ignored otherwise.
	 */
	@Override
	public void transactionStarted(final IEpoch epoch,
			final ITransactionInformation info) {
		// This field starts as true, so calls arriving before the first transactionStarted are
		// dropped. It is volatile so the asynchronous callbacks see the value set here.
		this.ignoreTransaction = !this.branch.equals(info.getBranch());
		if (!this.ignoreTransaction) {
			super.transactionStarted(epoch, info);
		}
	}

	@Override
	public void transactionCommitted(final IEpoch epoch) {
		// Commit and rollback follow the decision taken in transactionStarted. The delegate
		// therefore sees either the whole transaction or none of it.
		if (!this.ignoreTransaction) {
			super.transactionCommitted(epoch);
		}
	}

	@Override
	public void transactionRolledBack() {
		if (!this.ignoreTransaction) {
			super.transactionRolledBack();
		}
	}

	@Override
	public void recordsAddedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.recordsAddedAsync(selectionId, partitionId, records, parent);
		}
	}

	@Override
	public void recordsDeletedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.recordsDeletedAsync(selectionId, partitionId, records, parent);
		}
	}

	@Override
	public void recordsUpdatedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues,
			final CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
		}
	}

	@Override
	public void partitionDroppedAsync(
			final int selectionId,
			final int partitionId,
			final List<int[]> dropConditionsFields,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.partitionDroppedAsync(selectionId, partitionId, dropConditionsFields, records, parent);
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getName());
		b.append(" [branch=");
		b.append(this.branch);
		b.append(", ignoreTransaction=");
		b.append(this.ignoreTransaction);
		b.append(", delegate=");
		b.append(this.delegate);
		b.append(", isShadowAware=");
		b.append(this.isShadowAware);
		b.append("]");
		return b.toString();
	}
}
