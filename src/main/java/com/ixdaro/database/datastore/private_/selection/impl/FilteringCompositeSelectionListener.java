/*
 * Wraps a delegate listener and passes on only the records that meet the compiled condition
 * registered for their selection. Each record callback looks up the condition by selection id,
 * filters the block through AsyncContinuousCompositeSelection, and calls the delegate only with
 * the part that comes back non-null. An update is split so that the delegate may receive an
 * addition, a deletion and an update instead of the original single call.
 */
package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link DelegateCompositeSelectionListener} that will filter the records from the selection before
 * forwarding them to its delegate.
 */
public class FilteringCompositeSelectionListener extends DelegateCompositeSelectionListener {
	/**
	 * The list of compiled conditions used by the selection to filter re-evaluated records.
	 */
	protected final List<ICompiledCondition> conditions;

	/**
	 * Constructor.
	 *
	 * @param delegate   The {@link IAsyncCompositeSelectionListener} to delegate to
	 * @param conditions List of conditions, indexed by selection id, used to filter the records
	 *                   before forwarding them
	 */
	public FilteringCompositeSelectionListener(
			final IAsyncCompositeSelectionListener delegate,
			final List<ICompiledCondition> conditions) {
		super(delegate);
		// The list is read by position, so entry i must hold the condition of selection id i.
		this.conditions = conditions;
	}

	@Override
	public void recordsAddedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		// List.get throws IndexOutOfBoundsException for a selection id outside the list's range,
		// before anything reaches the delegate.
		final ICompiledCondition cond = this.conditions.get(selectionId);
		IRecordBlock<? extends IRecordReader> filteredAddedRecords =
				AsyncContinuousCompositeSelection.filter(records, partitionId, cond);
		// When filter returns null, the delegate is not called for this block at all, so it never
		// sees an empty notification.
		if (filteredAddedRecords != null) {
			this.delegate.recordsAddedAsync(selectionId, partitionId, filteredAddedRecords, parent);
		}
	}

	@Override
	public void recordsDeletedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		final ICompiledCondition cond = this.conditions.get(selectionId);
		final IRecordBlock<? extends IRecordReader> filteredDeletedRecords =
				AsyncContinuousCompositeSelection.filter(records, partitionId, cond);
		if (filteredDeletedRecords != null) {
			this.delegate.recordsDeletedAsync(selectionId, partitionId, filteredDeletedRecords, parent);
		}
	}

	@Override
	public void partitionDroppedAsync(
			final int selectionId,
			final int partitionId,
			final List<int[]> dropConditionsFields,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		// Drops are filtered in the same way as deletions; dropConditionsFields is passed on
		// unchanged, even when only part of the block remains.
		final ICompiledCondition cond = this.conditions.get(selectionId);
		final IRecordBlock<? extends IRecordReader> filteredDropedRecords =
				AsyncContinuousCompositeSelection.filter(records, partitionId, cond);
		if (filteredDropedRecords != null) {
			this.delegate.partitionDroppedAsync(
					selectionId,
					partitionId,
					dropConditionsFields,
					filteredDropedRecords,
					parent);
		}
	}

	@Override
	public void recordsUpdatedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues,
			final CountedCompleter<?> parent) {
		final ICompiledCondition cond = this.conditions.get(selectionId);

		// filterUpdates turns the old/new pair into up to three parts. The delegate receives them
		// as an addition, a deletion and an update, in that order, and each part that is null is
		// skipped.
		final AsyncContinuousCompositeSelection.FilteredUpdate filteredUpdate =
				AsyncContinuousCompositeSelection.filterUpdates(oldValues, newValues, partitionId, cond);
		if (filteredUpdate.recordsAdded != null) {
			this.delegate.recordsAddedAsync(
					selectionId,
					partitionId,
					filteredUpdate.recordsAdded,
					parent);
		}
		if (filteredUpdate.recordsRemoved != null) {
			this.delegate.recordsDeletedAsync(
					selectionId,
					partitionId,
					filteredUpdate.recordsRemoved,
					parent);
		}
		// Only the old-values block is tested for null; the matching new-values block is forwarded
		// alongside it as returned.
		if (filteredUpdate.recordsUpdatedOldValues != null) {
			this.delegate.recordsUpdatedAsync(
					selectionId,
					partitionId,
					filteredUpdate.recordsUpdatedOldValues,
					filteredUpdate.recordsUpdatedNewValues,
					parent);
		}
	}


	@Override
	public String toString() {

		// isShadowAware is inherited from the parent listener and is printed with the conditions
		// and the delegate.
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append(" [conditions=");
		b.append(this.conditions);
		b.append(", delegate=");
		b.append(this.delegate);
		b.append(", isShadowAware=");
		b.append(this.isShadowAware);
		b.append("]");
		return b.toString();
	}
}
