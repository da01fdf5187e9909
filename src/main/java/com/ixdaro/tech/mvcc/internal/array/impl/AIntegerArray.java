package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IWritableIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.IIntegerArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.TransactionalBase;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;

import java.util.logging.Logger;

/**
 * Base class for transactional arrays of {@code int}.
 * 
 * <p>
 * Contains utility methods and implements {@code getMemoryStatistic}.
 * </p>
 * 
 */
public abstract class AIntegerArray extends TransactionalBase<IntegerArrayVersion>
		implements IWritableIntegerArray, IInternalMemoryMonitored, ICompressible {
	/** Logger */
	protected static final Logger logger = Logger.getLogger(AIntegerArray.class.getName());

	/** Current size of the array (volatile) */
	protected volatile int size;
	/** Largest size of the array */
	protected int largestSize;
	/** Value for the empty entries of the array */
	protected final int emptyValue;
	/** Procedure applied to discarded values */
	protected IMultiVersionIntegerArray.IDiscardProcedure discardProcedure;

	/**
	 * Constructor.
	 * 
	 * @param emptyValue
	 *            empty value
	 */
	protected AIntegerArray(int emptyValue) {
		// A null discard procedure makes discardBetween and discardAllBefore return without
		// reading any version. size and largestSize both start at 0.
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
	public void transferTo(AIntegerArray destination, ChunkedBitmap selectedRows, int thisSize,
			TIntIntMap mapping) {
		// pointId is the next dense destination index. For example, selected rows {2, 5, 7} are
		// written to destination indexes 0, 1, 2, and mapping receives 2->0, 5->1, 7->2. Selected
		// rows at or beyond thisSize are ignored. Rows past the current size read as the empty
		// value.
		int pointId = 0;
		for (int p = 0; p < thisSize; p++) {
			if (selectedRows.get(p)) {
				// We copy the value and set the converting table accordingly
				final int value = getValue(p);
				destination.set(pointId, value);
				mapping.put(p, pointId);
				pointId++;
			}
		}
	}

	@Override
	public int getEmptyValue() {
		return emptyValue;
	}

	public void setDiscardProcedure(final IMultiVersionIntegerArray.IDiscardProcedure procedure) {
		this.discardProcedure = procedure;
	}

	public IMultiVersionIntegerArray.IDiscardProcedure getDiscardProcedure() {
		return discardProcedure;
	}

	/**
	 * Merges a transaction into this array.
	 * 
	 * @param transaction
	 *            the transaction to merge
	 */
	protected void merge(IntegerArrayTransaction transaction) {
		// quickSet leaves the size untouched, so the size is taken from the transaction once at
		// the end, and it may shrink. Every value is written before the volatile size is
		// published, so a reader that sees the new size also sees those writes.
		final TIntIntMap delta = transaction.getNewDelta();
		delta.forEachEntry((index, newValue) -> {
			quickSet(index, newValue);
			return true;
		});
		setSize(transaction.size());
	}

	/**
	 * size may go down here, but largestSize only ever grows.
	 */
	protected void setSize(int size) {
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
	protected abstract void quickSet(int index, int value);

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
	protected abstract void fill(int from, int to, int value);

	@Override
	public void set(int index, int value) {
		// size only grows here. Writing index 9 when size is 4 gives size 10. Writing index 2 when
		// size is 4 leaves the size at 4.
		quickSet(index, value);
		setSize(Math.max(index + 1, size));
	}

	@Override
	public int getValue(int index) {
		// Indexes outside [0, size) return the empty value instead of failing.
		return readInLimits(index, size);
	}

	@Override
	public void transferValues(int[] indexes, int[] values, int numIndexes) {
		// The current size is the limit, so indexes past it come back as the empty value.
		transferValuesInLimits(indexes, values, numIndexes, size);
	}

	public abstract void transferValuesInLimits(int[] indexes, int[] values, int numIndexes,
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
	public abstract int readInLimits(int index, int size);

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
		// The scan stops at the first non-empty slot from the end. For example, size 5 holding [3,
		// E, 7, E, E] drops to 3, and an all-empty array drops to 0. largestSize is not changed.
		int s = size;
		while (s > 0 && isEmptyValue(s - 1)) {
			s--;
		}
		size = s;
	}

	@Override
	public String toString() {
		// The volatile size is read once, so the printed size and the values agree. At most 10
		// values are shown.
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
		// This closes the " [" opened after the class name, so size 0 prints "values=[]]".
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
	 * 
	 * @return a {@link ChunkedBitmap} marking all indexes with a non empty value
	 * 
	 */
	public static ChunkedBitmap extractValidIndexes(ISquashableIntegerArrayVersion fromV,
			ISquashableIntegerArrayVersion toV) {
		// The bitmap is given a size of at least 1 even when toV is empty.
		final ChunkedBitmap validPoints = new ChunkedBitmap(toV.size() == 0 ? 1 : toV.size());

		// The deltas of every intermediate versions are iterated to add new indices to the bitmap.
		ISquashableIntegerArrayVersion current = fromV;
		// The loop follows transitions by reference until it reaches toV, so toV must be reachable
		// from fromV. When fromV == toV, no delta is read. Every index in a delta is marked,
		// whatever its value.
		while (current != toV) {
			final IIntegerArrayTransition t = current.getTransition();
			final TIntIntMap delta = t.getDelta();
			delta.forEachKey(index -> {
				validPoints.set(index);
				return true;
			});
			// The next transition is fetched from the current version.
			current = t.getVersion();
		}
		// We then iterate across all indexes of the newest version to find those that aren't empty.
		final int emptyValue = toV.getEmptyValue();
		// This pass adds the indexes that hold a non-empty value in toV.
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
	public abstract boolean isEmptyValue(int index);

	/**
	 * Discards (or at the very least trace the discarding) all values that are not in the delta of
	 * a given version.
	 * 
	 * <p>
	 * Since the delta corresponds to a diff between two versions, this method is equivalent to only
	 * discard old values modified in between them.
	 * </p>
	 * 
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
	protected void discardBetween(ISquashableIntegerArrayVersion versionBefore,
			ISquashableIntegerArrayVersion versionAfter, TIntIntMap mergedDelta) {
		// The procedure is read once, so a concurrent setDiscardProcedure cannot switch it midway.
		final IMultiVersionIntegerArray.IDiscardProcedure proc = discardProcedure;
		if (null == proc) {
			return;
		}

		final int sizeVersionBefore = versionBefore.size();
		// The walk starts after versionBefore, so versionBefore's own delta is never discarded. It
		// stops before versionAfter's delta.
		ISquashableIntegerArrayVersion current = versionBefore.getTransition().getVersion();

		// The deltas of every intermediate versions are iterated to discard old values that had
		// been modified.
		while (current != versionAfter) {
			final IIntegerArrayTransition t = current.getTransition();
			final TIntIntMap delta = t.getDelta();
			delta.forEachEntry((index, value) -> {
				// Below the old size, a value is discarded unless it is empty or equals
				// mergedDelta's value for that index. For example, with mergedDelta 3->42, a delta
				// entry 3->42 is kept and 3->17 is discarded. At or beyond the old size, every
				// non-empty value is discarded.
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
	 *            empty {@link IIntegerArrayTransition} and is not shadowed
	 */
	protected void discardAllBefore(ISquashableIntegerArrayVersion oldestVersionToDelete,
			ISquashableIntegerArrayVersion versionAfter) {
		// The procedure is read once, for the same reason as in discardBetween.
		final IMultiVersionIntegerArray.IDiscardProcedure proc = discardProcedure;
		if (null == proc) {
			return;
		}

		// Unlike discardBetween, the walk includes the delta of oldestVersionToDelete itself.
		// Every non-empty value up to, but excluding, versionAfter's delta is passed to the
		// procedure.
		ISquashableIntegerArrayVersion v = oldestVersionToDelete;

		// The deltas of every intermediate versions are iterated to discard old values that had
		// been modified.
		while (v != versionAfter) {
			final IIntegerArrayTransition t = v.getTransition();
			final TIntIntMap delta = t.getDelta();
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
	protected abstract AIntegerArray spawnEmpty();

	@Override
	public ATasksPerNumaNode compress(boolean full) {
		// Nothing is compressed at this level, so an empty task set is returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		// A null version passes null to getBaseMemoryStatistic and adds no transition statistic.
		return getMemoryStatistic(null, blockIdsCollector);
	}

	protected AMemoryStatistic getMemoryStatistic(final IntegerArrayVersion version,
			final IMemoryCollector blockIdsCollector) {
		final AMemoryStatistic baseStat = getBaseMemoryStatistic(version, blockIdsCollector);
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(this.getClass()).withChild(baseStat);
		if (null != version) {
			builder.withChild(version.getTransitionMemoryStatistic());
		}
		return builder.build();
	}

	protected abstract AMemoryStatistic getBaseMemoryStatistic(final IntegerArrayVersion version,
			final IMemoryCollector blockIdsCollector);

}
