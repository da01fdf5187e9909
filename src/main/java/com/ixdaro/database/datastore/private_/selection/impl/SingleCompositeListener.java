/*
 * Adapts a single ISelectionListener for one selection id into a composite listener. Record
 * callbacks for any other selection id are dropped. Matching ones reach the listener without the
 * selection id and without the parent completer, inside the caller's call. Transaction callbacks
 * and onSelfFailure are always forwarded, and shadow awareness is read from the listener once, at
 * construction.
 */
package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.internal.selection.ISelectionListener;
import com.ixdaro.database.datastore.private_.selection.IShadowAwareCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.IShadowAwareSelectionListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * An {@link IShadowAwareCompositeSelectionListener} that delegates a single {@link ISelectionListener listener}.
 */
public class SingleCompositeListener implements IShadowAwareCompositeSelectionListener {

	protected final int selectionId;
	/**
	 * Holds the one-element array that getSelectionsIdsListenedToOrNull hands out.
	 */
	protected final int[] selectionsIds;
	protected final ISelectionListener listener;
	protected final boolean isShadowAware;

	public SingleCompositeListener(ISelectionListener listener, int selectionId) {
		this.selectionId = selectionId;
		this.selectionsIds = new int[] { selectionId };
		this.listener = listener;
		// A listener that does not implement IShadowAwareSelectionListener counts as not shadow
		// aware. Because the answer is read only here, later changes in the listener's answer are
		// not seen.
		this.isShadowAware = listener instanceof IShadowAwareSelectionListener
				&& ((IShadowAwareSelectionListener) listener).isShadowAware();
	}

	@Override
	public void transactionStarted(IEpoch epoch, final ITransactionInformation transactionInformation) {
		// Transaction events carry no selection id, so they are passed on whatever selection the
		// listener follows.
		this.listener.transactionStarted(epoch, transactionInformation);
	}

	@Override
	public void transactionCommitted(final IEpoch epoch) {
		this.listener.transactionCommitted(epoch);
	}

	@Override
	public void transactionRolledBack() {
		this.listener.transactionRolledBack();
	}

	@Override
	public void recordsAddedAsync(final int selectionId, final int partitionId, final IRecordBlock<?extends IRecordReader> records, final CountedCompleter<?> parent) {
		// For example, if this listener was built with selection id 3, a call for selection 5 does
		// nothing, while a call for 3 becomes listener.recordsAdded(partitionId, records).
		if (selectionId == this.selectionId) {
			// The parent completer is not handed on, so the listener's work is not counted by it
			// and must end within this call.
			this.listener.recordsAdded(partitionId, records);
		}
	}

	@Override
	public void recordsDeletedAsync(final int selectionId, final int partitionId, final IRecordBlock<?extends IRecordReader> records, final CountedCompleter<?> parent) {
		if (selectionId == this.selectionId) {
			this.listener.recordsDeleted(partitionId, records);
		}
	}

	@Override
	public void recordsUpdatedAsync(final int selectionId, final int partitionId, final IRecordBlock<?extends IRecordReader> oldValues, final IRecordBlock<?extends IRecordReader> newValues, final CountedCompleter<?> parent) {
		if (selectionId == this.selectionId) {
			this.listener.recordsUpdated(partitionId, oldValues, newValues);
		}
	}

	@Override
	public void partitionDroppedAsync(final int selectionId, final int partitionId, final List<int[]> valuesByField, final IRecordBlock<?extends IRecordReader> records, final CountedCompleter<?> parent) {
		if (selectionId == this.selectionId) {
			this.listener.partitionDropped(partitionId, valuesByField, records);
		}
	}

	@Override
	public boolean isShadowAware() {
		return this.isShadowAware;
	}

	@Override
	public int[] getSelectionsIdsListenedToOrNull() {
		// The internal array itself is returned, so a caller that writes to it changes the ids
		// reported afterwards.
		return this.selectionsIds;
	}

	@Override
	public Exception onSelfFailure(Throwable ex) {
		// The listener's answer is returned unchanged. FastForward treats a non-null result as
		// critical and then rolls the listener back.
		return this.listener.onSelfFailure(ex);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getName());
		b.append(" [selectionId=");
		b.append(this.selectionId);
		b.append(", listener=");
		b.append(this.listener);
		b.append(", isShadowAware=");
		b.append(this.isShadowAware);
		b.append("]");
		return b.toString();
	}
}
