package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionLongArray;
import com.ixdaro.tech.mvcc.internal.array.IWritableLongArray;
import com.ixdaro.tech.mvcc.internal.array.squash.ILongArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableLongArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.TransactionalBase;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;

import java.util.logging.Logger;

/**
 * Base class for transactional arrays of {@code long}.
 * 
 * <p>
 * Contains utility methods and implements {@code getMemoryStatistic}.
 * </p>
 * 
 */
public abstract class ALongArray extends TransactionalBase<LongArrayVersion>
		implements IWritableLongArray, IInternalMemoryMonitored, ICompressible {

	/** Logger */
	protected static final Logger logger = Logger.getLogger(ALongArray.class.getName());

	/** Current size of the array (volatile) */
	protected volatile int size;
	/** Largest size of the array */
	protected int largestSize;
	/** Value for the empty entries of the array */
	protected final long emptyValue;
	/** Procedure applied to discarded values */
	protected IMultiVersionLongArray.IDiscardProcedure discardProcedure;

	/**
	 * Constructor.
	 * 
	 * @param emptyValue
	 *            empty value
	 */
	protected ALongArray(final long emptyValue) {
		// A null discard procedure makes discardBetween and discardAllBefore return immediately.
		// size and largestSize both start at 0.
		this.emptyValue = emptyValue;
		this.size = 0;
		this.largestSize = 0;
		this.discardProcedure = null;
	}

	/**
	 * Transfers the content of this array to a destination array.
	 * 
	 * <p>
	 * Only the {@code selectedRows} of this array are copied. Indeed the content of those indices
	 * are copied to continuous indices in the destination array. Thus, the input
	 * {@code selectedRows} must be a dense bitmap and the {@code mapping} filled accordingly.
	 * </p>
	 * 
	 * @param destination
	 *            The destination array
	 * @param selectedRows
	 *            The rows of this array that must be copied
	 * @param thisSize
	 *            The size of the array
	 * @param mapping
	 *            Reference to a mapping. The initial indices are set as keys while the final
	 *            indices are set as values
	 */
	public void transferTo(final ALongArray destination, final ChunkedBitmap selectedRows,
			final int thisSize,
			final TIntIntMap mapping) {
		// Selected rows are packed into consecutive destination indexes. For example, rows {1, 4}
		// go to 0 and 1, and mapping records 1->0 and 4->1. Rows at or beyond thisSize are
		// skipped. Rows past the current size read as the empty value.
		int pointId = 0;
		for (int p = 0; p < thisSize; p++) {
			if (selectedRows.get(p)) {
				// We copy the value and set the converting table accordingly
				final long value = getValue(p);
				destination.set(pointId, value);
				mapping.put(p, pointId);
				pointId++;
			}
		}
	}

	@Override
	public long getEmptyValue() {
		return emptyValue;
	}

	public void setDiscardProcedure(final IMultiVersionLongArray.IDiscardProcedure procedure) {
		this.discardProcedure = procedure;
	}

	public IMultiVersionLongArray.IDiscardProcedure getDiscardProcedure() {
		return discardProcedure;
	}

	/**
	 * Merges a transaction into this array.
	 * 
	 * @param transaction
	 *            the transaction to merge
	 */
	protected void merge(final LongArrayTransaction transaction) {
		// quickSet does not touch the size, so the transaction's size is applied after all values,
		// and it can shrink the array. Writing the values before the volatile size makes them
		// visible to any reader that sees the new size.
		final TIntLongMap delta = transaction.getNewDelta();
		delta.forEachEntry((index, newValue) -> {
			quickSet(index, newValue);
			return true;
		});
		setSize(transaction.size());
	}

	/**
	 * This may lower size, while largestSize keeps the maximum ever reached.
	 */
	protected void setSize(final int size) {
		this.size = size;
		if (size > this.largestSize) {
			this.largestSize = size;
		}
	}

	/**
	 * Low level set: does not change the size.
	 * 
	 * @param index
	 *            index to write
	 * @param value
	 *            value to write
	 */
	protected abstract void quickSet(int index, long value);

	/**
	 * Fills the indices in [from, to) with the given value.
	 * 
	 * @param from
	 *            start index
	 * @param to
	 *            end index (excluded)
	 * @param value
	 *            value to write
	 */
	protected abstract void fill(int from, int to, long value);

	@Override
	public void set(final int index, final long value) {
		// size never decreases here. An index of 6 on size 2 gives size 7. An index of 0 on size 2
		// keeps size 2.
		quickSet(index, value);
		setSize(Math.max(index + 1, size));
	}

	@Override
	public long getValue(final int index) {
		// An index outside [0, size) yields the empty value without error.
		return readInLimits(index, size);
	}

	@Override
	public void transferValues(final int[] indexes, final long[] values, final int numIndexes) {
		// The current size bounds the read, and indexes beyond it give the empty value.
		transferValuesInLimits(indexes, values, numIndexes, size);
	}

	public abstract void transferValuesInLimits(final int[] indexes, final long[] values,
			int numIndexes,
			int limit);

	/**
	 * Returns the value at the specified position. If the specified index is not contained by the
	 * column, returns the default value, without error.
	 * 
	 * @param index
	 *            index of row to read
	 * @param size
	 *            maximum size (authorized indexes go from 0 to size-1)
	 * @return value read
	 */
	public abstract long readInLimits(final int index, final int size);

	@Override
	public int size() {
		return size;
	}

	protected abstract int getCapacity();

	protected abstract int ensureCapacity(final int capacity);

	/**
	 * Reduces the size of the array by scanning it from the end to search for non-empty entries.
	 */
	public void reduceSize() {
		// Trailing empty slots are dropped. For example, size 4 holding [E, 8, E, E] becomes 2,
		// and all-empty becomes 0. largestSize stays unchanged.
		int s = size;
		while (s > 0 && isEmptyValue(s - 1)) {
			s--;
		}
		size = s;
	}

	@Override
	public String toString() {
		// A single read of the volatile size keeps the header and the values consistent. At most
		// 10 values are printed.
		final int size = this.size;
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [").append("size=").append(size).append(", ")
				.append("emptyValue=").append(emptyValue).append(", ");

		sb.append("values=[");
		final int numElems = Math.min(size, 10);
		for (int i = 0; i < numElems; i++) {
			sb.append(readInLimits(i, size)).append(",");
		}
		if (size == 0) {
			sb.append("]");
		} else if (size <= 10) {
			// replace last , with ]
			sb.setCharAt(sb.length() - 1, ']');
		} else {
			sb.append("...]");
		}
		// This closes the bracket opened after the class name, so size 0 prints "values=[]]".
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Extracts all valid indexes, i.e. indexes with a non empty value, in between two versions.
	 * 
	 * @param fromV
	 *            the original version
	 * @param toV
	 *            the newest version
	 * @return a {@link ChunkedBitmap} marking all indexes with a non empty value
	 */
	public static ChunkedBitmap extractValidIndexes(final ISquashableLongArrayVersion fromV,
			final ISquashableLongArrayVersion toV) {
		// The bitmap size is kept at 1 or more when toV is empty.
		final ChunkedBitmap validPoints = new ChunkedBitmap(toV.size() == 0 ? 1 : toV.size());
		ISquashableLongArrayVersion current = fromV;
		// The deltas of every intermediate versions are iterated to add new indices to the bitmap.
		while (current != toV) {
			final ILongArrayTransition t = current.getTransition();
			final TIntLongMap delta = t.getDelta();
			delta.forEachKey(index -> {
				validPoints.set(index);
				return true;
			});
			// The next transition is fetched from the current version.
			current = t.getVersion();
		}
		// We then iterate across all indexes of the newest version to find those that aren't empty.
		final long emptyValue = toV.getEmptyValue();
		// This pass marks the indexes that are non-empty in toV.
		for (int i = 0; i < toV.size(); i++) {
			if (toV.getValue(i) != emptyValue) {
				validPoints.set(i);
			}
		}
		return validPoints;

	}

	/**
	 * Check if the value at given index is an empty value or not.
	 * 
	 * @param index
	 *            index to check
	 * @return true if the value is empty
	 */
	public abstract boolean isEmptyValue(final int index);

	/**
	 * Discards (or at the very least trace the discarding) all values that are not in the delta of
	 * a given version.
	 * 
	 * <p>
	 * Since the delta corresponds to a diff between two versions, this method is equivalent to only
	 * discard old values modified in between them.
	 * </p>
	 * <p>
	 * No check is performed on the parameters.
	 * </p>
	 * 
	 * @param versionBefore
	 *            the version before the modifications. Cannot be shadowed
	 * @param versionAfter
	 *            the version after the modifications. Cannot be shadowed
	 * @param mergedDelta
	 *            the delta between versionShadowed and versionAfter. Note that values not modified
	 *            in between have their old values in here, modified values have their final value
	 *            and deleted value their empty value (deleted values are thus not found here).
	 */
	protected void discardBetween(ISquashableLongArrayVersion versionBefore,
			ISquashableLongArrayVersion versionAfter, TIntLongMap mergedDelta) {
		// A local copy keeps one procedure for the whole walk even if setDiscardProcedure runs
		// concurrently.
		final IMultiVersionLongArray.IDiscardProcedure proc = discardProcedure;
		if (null == proc) {
			return;
		}

		final int sizeVersionBefore = versionBefore.size();
		// versionBefore's own delta is skipped, and the walk ends before versionAfter's delta.
		ISquashableLongArrayVersion current = versionBefore.getTransition().getVersion();

		// The deltas of every intermediate versions are iterated to discard old values that had
		// been modified.
		while (current != versionAfter) {
			final ILongArrayTransition t = current.getTransition();
			final TIntLongMap delta = t.getDelta();
			delta.forEachEntry((index, value) -> {
				// Below the old size, a value is kept if it is empty or matches mergedDelta for
				// that index. For example, mergedDelta 0->5L keeps a delta entry 0->5L and
				// discards 0->9L. At or past the old size, every non-empty value is discarded.
				if (index < sizeVersionBefore) { // the last modification for this index is in the
													// versions to separate
					// we discard only if different from the final modification
					if (value != emptyValue && value != mergedDelta.get(index)) {
						proc.execute(value);
					}
				} else { // element added after the version to separate
					if (value != emptyValue) {
						proc.execute(value);
					}
				}
				return true;
			});
			// The next transition is fetched from the current version.
			current = t.getVersion();
		}
	}

	/**
	 * Discards (or at the very least trace the discarding) all values before a given version.
	 * 
	 * <p>
	 * Since the delta corresponds to a diff between two versions, this method is equivalent to only
	 * discard old values modified between the given version and the next version that won't be
	 * discarded (which might be the current version of the array).
	 * </p>
	 * 
	 * <p>
	 * No check is performed on the parameters.
	 * </p>
	 * 
	 * @param oldestVersionToDelete
	 *            version from which to start discarding. It is included in the discarding but not
	 *            the next version
	 * @param versionAfter
	 *            the next version after the discarded ones. Is not discarded even if it has a non
	 *            empty {@link ILongArrayTransition} and is not shadowed
	 */
	protected void discardAllBefore(ISquashableLongArrayVersion oldestVersionToDelete,
			ISquashableLongArrayVersion versionAfter) {
		// The procedure is read once, as in discardBetween.
		final IMultiVersionLongArray.IDiscardProcedure proc = discardProcedure;
		if (null == proc) {
			return;
		}

		// The walk includes oldestVersionToDelete's delta and excludes versionAfter's. Each
		// non-empty value found is passed to the procedure.
		ISquashableLongArrayVersion v = oldestVersionToDelete;

		// The deltas of every intermediate versions are iterated to discard old values that had
		// been modified.
		while (v != versionAfter) {
			final ILongArrayTransition t = v.getTransition();
			final TIntLongMap delta = t.getDelta();
			delta.forEachValue(oldValue -> {
				if (oldValue != emptyValue) {
					proc.execute(oldValue);
				}
				return true;
			});
			// The next transition is fetched from the current version.
			v = t.getVersion();
		}
	}

	public abstract Runnable destroy();

	public abstract boolean isTransient();

	/**
	 * Spawns a new array with the same parameters (except size) as this one. It will have the same
	 * empty value, same chunk parameters, etc, but will be completely empty.
	 *
	 * @return a new empty array with the same parameters
	 */
	protected abstract ALongArray spawnEmpty();

	@Override
	public ATasksPerNumaNode compress(final boolean full) {
		// There is no compression work at this level, so an empty task set is returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		// A null version reaches getBaseMemoryStatistic as null and adds no transition child.
		return getMemoryStatistic(null, blockIdsCollector);
	}

	protected AMemoryStatistic getMemoryStatistic(final LongArrayVersion version,
			final IMemoryCollector blockIdsCollector) {
		final AMemoryStatistic baseStat = getBaseMemoryStatistic(version, blockIdsCollector);
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(this.getClass()).withChild(baseStat);
		if (null != version) {
			builder.withChild(version.getTransitionMemoryStatistic());
		}
		return builder.build();
	}

	protected abstract AMemoryStatistic getBaseMemoryStatistic(final LongArrayVersion version,
			final IMemoryCollector blockIdsCollector);

}
