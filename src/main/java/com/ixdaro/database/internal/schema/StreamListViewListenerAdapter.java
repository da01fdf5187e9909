package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Makes a public {@link IStreamListViewListener} an internal {@link IListViewListener}: rows
 * pass through whatever their partition; a dropped partition is rows deleted.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class StreamListViewListenerAdapter implements IListViewListener {

	/** The public listener. */
	private final IStreamListViewListener listener;

	/**
	 * @param listener a public listener
	 * @return the internal listener handing the changes to it
	 */
	public static IListViewListener adapt(final IStreamListViewListener listener) {
		return new StreamListViewListenerAdapter(listener);
	}

	@Override
	public void transactionStarted(final IEpoch epochStartingTransaction, final ITransactionInformation transactionInformation) {
		// The public listener only sees rows.
	}

	@Override
	public void transactionCommitted(final IEpoch transactionEpoch) {
		// The public listener only sees rows.
	}

	@Override
	public void transactionRolledBack() {
		// The public listener only sees rows.
	}

	@Override
	public void recordsAdded(final int partitionId, final IRecordBlock<? extends IRecordReader> records) {
		this.listener.recordsAdded(records);
	}

	@Override
	public void recordsDeleted(final int partitionId, final IRecordBlock<? extends IRecordReader> records) {
		this.listener.recordsDeleted(records);
	}

	@Override
	public void recordsUpdated(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldRecords,
			final IRecordBlock<? extends IRecordReader> newRecords) {
		this.listener.recordsUpdated(oldRecords, newRecords);
	}

	@Override
	public void partitionDropped(
			final int partitionId,
			final List<int[]> dropConditionsFields,
			final IRecordBlock<? extends IRecordReader> records) {
		this.listener.recordsDeleted(records);
	}

	@Override
	public void truncate() {
		this.listener.truncate();
	}
}
