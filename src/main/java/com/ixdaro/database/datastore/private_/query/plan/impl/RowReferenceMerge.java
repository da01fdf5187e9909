package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.impl.CompiledFilterPreviousResult;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledIncomingReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledOwnReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionOperation;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.core.internal.util.LazyObject;

import java.util.List;

/**
 * Will replace the set of matching rows from the {@link #toNode} by the rows retrieve using the
 * provided {@link #referenceId}.
 */
public class RowReferenceMerge extends ABackReferenceRows {

	/**
	 * Constructor.
	 *
	 * @param fromNode The store query node at the beginning of the reference
	 * @param toNode The store query node at the end of the reference
	 * @param owning Whether the reference is owned by the destination store (owning == true)
	 *          or on the contrary, the reference is owned by the starting store (owning == false)
	 * @param referenceId The index of the reference to use
	 */
	public RowReferenceMerge(
			ITreeStoreNode fromNode,
			ITreeStoreNode toNode,
			boolean owning,
			int referenceId,
			boolean isOuterReference) {
		super(fromNode, toNode, owning, referenceId, isOuterReference);
	}

	/**
	 * A fixed cost that does not depend on data size.
	 */
	@Override
	public int getCost() {
		return 100;
	}

	@Override
	public String toString() {
		return "RowReferenceMerge [with=" + this.fromNode + ", owning=" + this.owning
				+ ", referenceId=" + this.referenceId + "]";
	}

	/**
	 * In the owning case referenceId must be a valid index in the given store's reference list.
	 */
	@Override
	public String getSummary(IQueriedStore store) {
		if (owning) {
			IReferenceMetadata reference = store.getStore().getReferencesMetadata()
					.get(this.referenceId);
			return getOuterSummary(this.isOuterReference, "merge") +
					" rows of " + reference.getTargetStoreName() + " via reference " + reference.getName() + ".";
		}
		return getOuterSummary(this.isOuterReference, "merge") +
				" rows of " + this.fromNode + " via incoming reference " + this.referenceId;
	}

	/**
	 * Capitalizes the first letter: "merge" gives "Merge", or "Outer merge" for an outer
	 * reference. An empty firstWord throws.
	 */
	protected static String getOuterSummary(final boolean isOuterReference, final String firstWord) {
		if (isOuterReference) {
			return "Outer " + firstWord;
		}
		return Character.toUpperCase(firstWord.charAt(0)) + firstWord.substring(1);
	}

	/**
	 * The owning flag alone picks the own-reference or the incoming-reference variant.
	 */
	@Override
	public ICompiledPartitionOperation compile(final int limit) {
		if (owning) {
			return new CompiledOwnReferenceRowMerge(limit);
		} else {
			return new CompiledIncomingReferenceRowMerge(limit);
		}
	}

	/**
	 * {@link ICompiledOwnReferenceOperation} counterpart of <code>this</code>.
	 */
	public class CompiledOwnReferenceRowMerge extends ACompiledBackReferenceRows
			implements ICompiledOwnReferenceOperation {

		public CompiledOwnReferenceRowMerge(final int limit) {
			super(limit);
		}

		@Override
		public IBitmap proceed(
				IStorePartitionView ownerPartition,
				IStorePartitionView targetPartition,
				final IMatchingRowsHolder holder) {
			// The matching rows of toNode are looked up under the owner partition's id.
			final int toPartitionId = ownerPartition.getPartitionId();

			// Retrieve where to merge
			final IBitmap currentMatchRows = holder.getMatchingRows(RowReferenceMerge.this.toNode,
					toPartitionId);
			// toNode must have been processed before this merge runs.
			assert currentMatchRows != null : "The node must have been processed";

			// Returns early, so neither the cancellation check nor the reference lookup runs for
			// an empty match.
			if (currentMatchRows.isEmpty()) {
				return ResultMerger.createEmptyBitmap();
			}

			// Stop here if the query was cancelled
			CancellationUtils.checkCurrentInterruption();

			// Retrieve the reference
			final IConcreteReference concreteReference = ownerPartition
					.getConcreteReference(RowReferenceMerge.this.referenceId);

			// The rows of fromNode are taken from the partition the concrete reference points to,
			// not from the owner partition.
			final int fromPartition = concreteReference.getTargetPartitionId();

			// Retrieve rows to search from
			final IBitmap withRows = holder.getMatchingRows(RowReferenceMerge.this.fromNode,
					fromPartition);

			// Perform the merge
			return CompiledFilterPreviousResult.filterViaOwnReference(
					currentMatchRows,
					withRows,
					concreteReference,
					targetPartition,
					this.limit,
					RowReferenceMerge.this.isOuterReference);
		}

		@Override
		public int getReferenceId() {
			return RowReferenceMerge.this.referenceId;
		}

	}

	/**
	 * {@link ICompiledIncomingReferenceOperation} counterpart of <code>this</code>.
	 */
	public class CompiledIncomingReferenceRowMerge extends ACompiledBackReferenceRows
			implements ICompiledIncomingReferenceOperation {

		public CompiledIncomingReferenceRowMerge(final int limit) {
			super(limit);
		}

		@Override
		public IBitmap proceed(
				IStorePartitionView partition,
				List<IStorePartitionView> ownerPartitions,
				List<IConcreteReference> incomingReferences,
				IMatchingRowsHolder holder) {
			final int toPartitionId = partition.getPartitionId();

			// Retrieve where to merge
			final IBitmap currentMatchRows = holder.getMatchingRows(RowReferenceMerge.this.toNode,
					toPartitionId);
			// toNode must have been processed before this merge runs.
			assert currentMatchRows != null : "The node must have been proccessed";

			// Returns early, so no owner partition is scanned when nothing matches.
			if (currentMatchRows.isEmpty()) {
				return ResultMerger.createEmptyBitmap();
			}

			// Sized to this partition's records, since it collects rows of this partition.
			final LazyObject<IBitmap> result = ResultMerger.createLazyBitmap(partition.getRecords().size());

			// For each owner partition, collect the rows reached through its incoming reference
			for (int i = 0, end = ownerPartitions.size(); i < end; i++) {
				// ownerPartitions and incomingReferences are parallel lists: entry i of each must
				// describe the same owner.
				final IStorePartitionView ownerPartition = ownerPartitions.get(i);

				// Checked once per owner partition, so a cancelled query stops between partitions.
				CancellationUtils.checkCurrentInterruption();

				final IBitmap withRows = getFromRows(
						holder,
						ownerPartition.getRecords(),
						ownerPartition.getPartitionId());

				// Search the incoming reference for the given owner partition
				CompiledFilterPreviousResult.searchIncomingReference(
						withRows, incomingReferences.get(i), partition, result);
			}

			// Only rows that both match already and are reached through some owner partition are
			// kept.
			return result.getValue().and(currentMatchRows);
		}

	}

}
