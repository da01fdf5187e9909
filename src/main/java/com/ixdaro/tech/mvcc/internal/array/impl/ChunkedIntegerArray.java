package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.chunks.internal.column.impl.ColumnInteger;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.ArrayList;
import java.util.List;

/**
 * Version of an {@link IWritableIntegerArray} based on an {@link ColumnInteger}.
 * 
 * <p>
 * This array is an {@link IDiscardableChunkComponent internal array}, i.e. one that handles itself
 * its discarding.
 * </p>
 * 
 */
public class ChunkedIntegerArray extends AIntegerArray implements IDiscardableChunkComponent {

	/** Content of the array */
	protected final ColumnInteger values;

	/**
	 * Constructor.
	 * 
	 * @param chunkSize
	 *            chunk size
	 * @param isTransient
	 *            whether or not the content of the array can be destroyed
	 */
	public ChunkedIntegerArray(int chunkSize, boolean isTransient) {
		// The default empty value is Integer.MAX_VALUE.
		this(chunkSize, Integer.MAX_VALUE, isTransient);
	}

	/**
	 * Constructor.
	 * 
	 * @param chunkSize
	 *            chunk size
	 * @param emptyValue
	 *            empty value
	 * @param isTransient
	 *            whether or not the content of the array can be destroyed
	 */
	public ChunkedIntegerArray(int chunkSize, int emptyValue, boolean isTransient) {
		super(emptyValue);
		// The chunk size is forced to at least 1. The initial capacity is filled with the empty
		// value, so unwritten slots read as empty.
		this.values = new ColumnInteger(Math.max(chunkSize, 1), -1, isTransient);
		fill(0, values.getCapacity(), emptyValue);
	}

	/**
	 * Low level set: does not change the size nor checks the emptied modified value.
	 */
	@Override
	protected void quickSet(int index, int value) {
		// A negative index is rejected before any capacity growth.
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}

		// Growing the array fills the new slots with the empty value, so indexes skipped between
		// the old size and this index read as empty.
		ensureCapacity(index + 1);
		values.writeInt(index, value);
	}

	/**
	 * Tool method used to fill under limits indices of {@link #values} with a particular value
	 * (excluded limit "to").
	 * 
	 * @param from
	 *            start index
	 * @param to
	 *            bound of interval to fill (excluded)
	 * @param value
	 *            new value to set in filled interval
	 */
	@Override
	protected void fill(final int from, final int to, final int value) {
		// The bound is only checked by the assertion. A caller must keep to within the capacity.
		assert to <= getCapacity() : to;
		for (int i = from; i < to; i++) {
			values.writeInt(i, value);
		}
	}

	@Override
	public void transferValuesInLimits(final int[] indexes, final int[] valuesBuffer,
			final int numIndexes,
			final int limit) {
		values.transferValuesInLimits(indexes, valuesBuffer, numIndexes, limit, emptyValue);
	}

	@Override
	public int readInLimits(final int index, final int size) {
		if (index >= 0 && index < size) {
			return values.readInt(index);
		}

		// index out
		return emptyValue;
	}

	@Override
	protected int getCapacity() {
		return values.getCapacity();
	}

	/**
	 * Ensures the capacity of the column is at least {@code minCapacity} and fills the new slots
	 * with the empty value.
	 * 
	 * @param minCapacity
	 *            the desired minimum capacity
	 * @return the new capacity
	 */
	@Override
	protected int ensureCapacity(final int minCapacity) {
		final int oldCapacity = getCapacity();
		final int newCapacity = values.ensureCapacity(minCapacity);
		if (oldCapacity < newCapacity) {
			// fillArray with base values
			fill(oldCapacity, newCapacity, emptyValue);
		}
		return newCapacity;
	}

	@Override
	public boolean isEmptyValue(final int index) {
		// First checks if the chunk where the element is located has been discarded or not
		final int chunkId = values.chunkId(index);
		// A discarded chunk counts as empty without reading its content. reduceSize therefore
		// treats it as empty too.
		if (isChunkDiscarded(chunkId)) {
			return true;
		}
		final int readIntAt = values.readInt(index);
		return readIntAt == this.emptyValue;
	}

	@Override
	public Runnable destroy() {
		final List<Runnable> destroyers = new ArrayList<>();
		// One discard action per chunk is collected and merged into a single Runnable that is
		// returned.
		for (int chunkId = 0; chunkId < this.values.getChunkCount(); ++chunkId) {
			destroyers.add(discardChunk(chunkId));
		}
		return ActiveCollector.merge(destroyers);
	}

	@Override
	public boolean isTransient() {
		return values.isTransient();
	}

	@Override
	public AIntegerArray spawnEmpty() {
		return new ChunkedIntegerArray(values.getChunkSize(), emptyValue, isTransient());
	}

	@Override
	public Runnable discardChunk(final int chunkId) {
		return values.discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(final int chunkId) {
		return values.isChunkDiscarded(chunkId);
	}

	@Override
	protected AMemoryStatistic getBaseMemoryStatistic(final IntegerArrayVersion version,
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// A null version passes -1 as the upper limit.
		final int versionSize = null != version ? version.size : -1;
		return new DefaultMemoryStatistic.Builder()
				.withChild(values.getMemoryStatisticWithLimit(0, versionSize, blockIdsCollector))
				.withAttribute("fields", new int[] { size, largestSize, })
				.withAttribute("emptyValue", emptyValue)
				.withAttribute("transient", isTransient())
				.withCreatorClasses(this.getClass())
				.build();
	}

}
