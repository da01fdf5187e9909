/*
 * Follows a reference backwards to collect the rows of one store that point at rows an earlier
 * step already matched. compile picks one of two compiled forms from the owning flag.
 * CompiledOwnReferenceRows handles a single owner and target partition pair through the owner's
 * concrete reference. CompiledIncommingReferenceRows walks a list of owner partitions paired with
 * their incoming references. Both read the already matched rows from the shared
 * IMatchingRowsHolder through getFromRows, which fills the holder with every row when nothing has
 * narrowed them yet.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IRecordSetView;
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
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.LazyObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <em>Back reference rows</em> operation that collects rows that are referenced by tuples
 * selected by a previous query operation.
 *
 */
public class BackReferenceRows extends ABackReferenceRows {

	public BackReferenceRows(
			ITreeStoreNode fromNode,
			ITreeStoreNode toNode,
			boolean owning,
			int referenceId,
			boolean isOuterReference) {
		super(fromNode, toNode, owning, referenceId, isOuterReference);
	}

	/**
	 * Copy constructor that takes the five reference fields of any ABackReferenceRows.
	 */
	public BackReferenceRows(final ABackReferenceRows o) {
		this(o.fromNode, o.toNode, o.owning, o.referenceId, o.isOuterReference);
	}

	@Override
	public int getCost() {
		// Fixed cost, independent of the store contents and of the reference followed.
		return 10;
	}

	@Override
	public String toString() {
		return "BackReferenceRows [fromNode=" + this.fromNode
				+ ", owning=" + this.owning
				+ ", referenceIndex=" + this.referenceId + "]";
	}

	@Override
	public String getSummary(IQueriedStore queriedStore) {
		// For an owned reference, referenceId indexes the queried store's reference metadata, so
		// its target store and name can be shown. Otherwise only the fromNode and the raw incoming
		// reference index are printed.
		if (this.owning) {
			IReferenceMetadata reference =
					queriedStore.getStore().getReferencesMetadata().get(this.referenceId);
			return RowReferenceMerge.getOuterSummary(this.isOuterReference, "back")
					+ " reference rows of " + reference.getTargetStoreName()
					+ " via reference " + reference.getName() + ".";
		} else {
			return RowReferenceMerge.getOuterSummary(this.isOuterReference, "back")
					+ " reference rows of " + this.fromNode + " via incoming reference "
					+ this.referenceId;
		}
	}

	@Override
	public ICompiledPartitionOperation compile(final int limit) {
		// owning selects the own-reference form and non-owning selects the incoming form,
		// consistent with fromOwnerToTarget returning !owning.
		return this.owning
				? new CompiledOwnReferenceRows(limit)
				: new CompiledIncommingReferenceRows(limit);
	}

	/**
	 * Compiled {@link BackReferenceRows} operation.
	 */
	public class CompiledOwnReferenceRows extends ACompiledBackReferenceRows
			implements ICompiledOwnReferenceOperation {
		public CompiledOwnReferenceRows(final int limit) {
			super(limit);
		}

		@Override
		public IBitmap proceed(final IStorePartitionView ownerPartition,
				final IStorePartitionView targetPartition,
				final IMatchingRowsHolder holder) {
			assert BackReferenceRows.this.owning : "This should be incoming reference rows operation";

			// Checked once per partition pair, before any bitmap work.
			CancellationUtils.checkCurrentInterruption();

			// With a null target partition no owner row can be joined. Outer references keep every
			// owner row, up to the limit, and inner references keep none.
			if (targetPartition == null) {
				// No target partition: all rows of the owner partition if the reference is outer,
				// an empty bitmap otherwise
				return BackReferenceRows.this.isOuterReference
						? collectAllRows(ownerPartition, this.limit)
						: ResultMerger.createEmptyBitmap();
			}
			final IConcreteReference concreteReference =
					ownerPartition.getConcreteReference(BackReferenceRows.this.referenceId);
			// The target partition is the "from" side: its matched rows are the starting set whose
			// referrers in the owner partition are wanted.
			final int fromPartitionId = targetPartition.getPartitionId();
			final IRecordSetView fromRecords = targetPartition.getRecords();

			final IBitmap fromRows =
					getFromRows(holder, fromRecords, fromPartitionId);
			// Outer mode delegates to the reference's own outer-referencing logic and then trims
			// the result to the limit.
			if (BackReferenceRows.this.isOuterReference) {
				IBitmap outerRows =
						concreteReference.getOuterReferencingRows(ownerPartition, targetPartition, fromRows);
				return ResultMerger.limitRows(outerRows, this.limit);
			} else {

				// Inner mode turns each matched target row into its dictionarized key over the
				// target fields, so the reference can look up the owner rows pointing at those
				// keys.
				final List<int[]> targetPoints = new ArrayList<>(fromRows.cardinality());
				// Sorted positions of the target fields to read
				final int[] targetFields =
						ArrayUtil.copyAndSort(concreteReference.getMetadata().getTargetFieldPositions());
				fromRows.forEachBit(row -> {
					final int[] point = fromRecords.readDictionarizedFields(row, targetFields);
					targetPoints.add(point);
					// Returning true keeps the iteration going over every matched row.
					return true;
				});
				final IBitmap result = ResultMerger.limitRows(
						concreteReference.getReferencingRows(ownerPartition, targetPoints),
						this.limit);
				// A null from limitRows is replaced by an empty bitmap, so this branch never
				// returns null.
				return null == result ? ResultMerger.createEmptyBitmap() : result;
			}
		}

		@Override
		public int getReferenceId() {
			return BackReferenceRows.this.referenceId;
		}

		/**
		 * Collect all the rows of the given storePartition
		 *
		 * @param ownerPartition the partition to collect the rows of
		 * @param limit maximum number of rows to collect, <code>0</code> for no limit
		 * @return all the rows the partition
		 */
		protected IBitmap collectAllRows(final IStorePartitionView ownerPartition, final int limit) {
			final IRecordSetView records = ownerPartition.getRecords();
			if (records.size() == 0) {
				return ResultMerger.createEmptyBitmap();
			}
			// The limit applies only when it is nonzero and smaller than the row count. For
			// example, limit 5 on 3 rows takes the unlimited scan with no counting.
			final boolean hasLimit = limit != 0 && limit < records.size();
			// create result bitmap
			final IBitmap result =
					ResultMerger.createEmptyBitmap(hasLimit ? limit : records.size());
			if (hasLimit) {
				final int[] count = {0};
				records.scan((row, scannedRecord) -> {
					result.set(row);
					count[0]++;
					// The scan stops once the count reaches the limit. With limit 2, the first two
					// rows are set and the second callback returns false.
					return count[0] < limit;
				});
			} else {
				records.scan((row, scannedRecord) -> {
					result.set(row);
					return true;
				});
			}
			return result;
		}
	}

	public class CompiledIncommingReferenceRows extends ACompiledBackReferenceRows
			implements ICompiledIncomingReferenceOperation {
		public CompiledIncommingReferenceRows(final int limit) {
			super(limit);
		}

		@Override
		public IBitmap proceed(
				final IStorePartitionView partition,
				final List<IStorePartitionView> ownerPartitions,
				final List<IConcreteReference> incomingReferences,
				final IMatchingRowsHolder holder) {

			// With no incoming references no owner can point into this partition, so the result is
			// empty and no partition is read.
			if (incomingReferences.isEmpty()) {
				return ResultMerger.createEmptyBitmap();
			}

			assert !isOwning() : "This should be out-going reference rows operation";
			assert this.limit == 0 : "This should not be the last operation";
			// Lazily created bitmap shared across every owner-partition pass, sized to this
			// partition's row count because the bits set are rows of this partition.
			final LazyObject<IBitmap> referencedRows =
					ResultMerger.createLazyBitmap(partition.getRecords().size());
			final int end = ownerPartitions.size();
			// ownerPartitions and incomingReferences are paired by index, so both lists must share
			// one order: entry i of each describes the same owner partition.
			for (int i = 0; i < end; i++) {
				final IStorePartitionView fromPartition = ownerPartitions.get(i);

				CancellationUtils.checkCurrentInterruption();
				final int fromPartitionId = fromPartition.getPartitionId();
				final IBitmap fromRows = getFromRows(holder, fromPartition.getRecords(), fromPartitionId);
				final IConcreteReference incomingReference = incomingReferences.get(i);

				// Adds to referencedRows the rows of this partition that the matched owner rows
				// reference, accumulating across all owner partitions.
				CompiledFilterPreviousResult.searchIncomingReference(
						fromRows,
						incomingReference,
						partition,
						referencedRows);
			}
			return referencedRows.getValue();
		}
	}
}
