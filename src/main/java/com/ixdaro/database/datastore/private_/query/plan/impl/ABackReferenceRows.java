package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.query.impl.RecordSetRowsIterator;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionOperation;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.IStoreRowMerge;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import lombok.AllArgsConstructor;

/**
 * <em>Back reference rows</em> operation that collects rows that are referenced by tuples
 * selected by a previous query operation.
 *
 */
@AllArgsConstructor
public abstract class ABackReferenceRows implements IStoreRowMerge {

	/** {@link ITreeStoreNode} from which the reference will be followed. */
	protected final ITreeStoreNode fromNode;
	/** {@link ITreeStoreNode} towards which the reference points. */
	protected final ITreeStoreNode toNode;
	/** Whether the reference is owned by {@link #fromNode}. */
	protected final boolean owning;
	/**
	 * Index of the reference.
	 * 
	 * If {@link #owning} is <code>true</code>, this is the index among the reference metadata of
	 * the queried store.
	 * Otherwise this is the index of the incoming reference of the {@link #fromNode}.
	 * 
	 */
	protected final int referenceId;
	/**
	 * For a reference A towards B, the flag specifies if A rows or B rows are collected (true
	 * means A rows are collected and B otherwise)
	 */
	protected final boolean isOuterReference;

	@Override
	public abstract ICompiledPartitionOperation compile(int limit);

	@Override
	public boolean fromOwnerToTarget() {
		// An owning reference is followed from target rows back to owner rows, so this operation
		// never goes from owner to target in that case.
		return !this.owning;
	}

	/**
	 * Compiled {@link ABackReferenceRows}.
	 */
	public class ACompiledBackReferenceRows {
		/** If <code>0</code> the operation asks forward nodes for all of its rows, otherwise, it
		 * limits the number of forward nodes rows it asks for. */
		protected final int limit;

		/**
		 * @param limit If <code>0</code> the operation asks forward nodes for all of its rows,
		 *        otherwise, it limits the number of forward nodes rows it asks for.
		 *
		 */
		public ACompiledBackReferenceRows(final int limit) {
			// 0 means no limit on the rows asked from forward nodes.
			this.limit = limit;
		}

		public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning,
				IRecordFormat format) {
			// No partition selector, so the partitioning is not used to skip partitions for this
			// operation.
			return null;
		}

		public ITreeStoreNode getFromNode() {
			return ABackReferenceRows.this.fromNode;
		}

		/**
		 * Returns the rows to be iterated to follow the reference.
		 *
		 * If this operation is the root operation (i.e. this operation is on root node), each row of the
		 * underlying store should be followed. Otherwise, only the rows matched by the previous query
		 * operation should be followed.
		 *
		 * @param holder Holder for the rows matched by previous queried operations.
		 * @param records The records of the store to follow the reference from.
		 * @param fromPartitionId The id of the partition of the store to follow the reference from.
		 *
		 * @return The rows to be iterated to follow the reference.
		 */
		protected IBitmap getFromRows(
				final IMatchingRowsHolder holder,
				final IRecordSetView records,
				final int fromPartitionId) {
			final IBitmap fromRows;
			// When every row of the node matches, there is no explicit bitmap yet. One is built
			// from all records and stored in the holder, so this node and partition then carry a
			// concrete row set.
			if (!holder.allRowsMatch(ABackReferenceRows.this.fromNode, fromPartitionId)) {
				fromRows = holder.getMatchingRows(ABackReferenceRows.this.fromNode, fromPartitionId);
			} else {
				// Root operation
				fromRows = getAllRows(records);
				holder.setMatchingRows(ABackReferenceRows.this.fromNode, fromPartitionId, fromRows);
			}
			return fromRows;
		}

		/**
		 * @param records The records to collect the rows of.
		 * @return Bitmap containing all the rows of the provided records.
		 */
		protected IBitmap getAllRows(final IRecordSetView records) {
			// The bitmap is sized from records.size() so that it can hold any row id of these
			// records.
			final LazyObject<IBitmap> result = ResultMerger.createLazyBitmap(records.size());
			final RecordSetRowsIterator it = new RecordSetRowsIterator(records);
			while (it.hasNextRow()) {
				result.get().set(it.nextRow());
			}
			return result.getValue();
		}

		public boolean isContentOperation() {
			return false;
		}

		/**
		 * This is the outer instance's flag; it decides which compiled subclass was created.
		 */
		public boolean isOwning() {
			return ABackReferenceRows.this.owning;
		}
	}

}
