package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link ALongArray} storing its values on heap, in chunks of a fixed size.
 */
public class ChunkedLongArray extends ALongArray {

	/** The chunks of values. */
	protected final List<long[]> chunks = new ArrayList<>();
	/** Number of values per chunk. */
	protected final int chunkSize;
	/** Whether the array is transient. */
	protected final boolean isTransient;

	/**
	 * @param chunkSize number of values per chunk (at least 1)
	 * @param emptyValue value of the empty entries
	 * @param isTransient whether the array is transient
	 */
	public ChunkedLongArray(final int chunkSize, final long emptyValue, final boolean isTransient) {
		super(emptyValue);
		this.chunkSize = Math.max(chunkSize, 1);
		this.isTransient = isTransient;
	}

	/**
	 * @param chunkSize number of values per chunk (at least 1)
	 * @param isTransient whether the array is transient
	 */
	public ChunkedLongArray(final int chunkSize, final boolean isTransient) {
		this(chunkSize, Long.MAX_VALUE, isTransient);
	}

	@Override
	protected void quickSet(final int index, final long value) {
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		ensureCapacity(index + 1);
		this.chunks.get(index / this.chunkSize)[index % this.chunkSize] = value;
	}

	@Override
	protected void fill(final int from, final int to, final long value) {
		for (int i = from; i < to; i++) {
			this.chunks.get(i / this.chunkSize)[i % this.chunkSize] = value;
		}
	}

	@Override
	public void transferValuesInLimits(final int[] indexes, final long[] values, final int numIndexes,
			final int limit) {
		for (int i = 0; i < numIndexes; i++) {
			values[i] = readInLimits(indexes[i], limit);
		}
	}

	@Override
	public long readInLimits(final int index, final int size) {
		if (index >= 0 && index < size && index < getCapacity()) {
			return this.chunks.get(index / this.chunkSize)[index % this.chunkSize];
		}
		return this.emptyValue;
	}

	@Override
	protected int getCapacity() {
		return this.chunks.size() * this.chunkSize;
	}

	@Override
	protected int ensureCapacity(final int capacity) {
		while (getCapacity() < capacity) {
			final long[] chunk = new long[this.chunkSize];
			Arrays.fill(chunk, this.emptyValue);
			this.chunks.add(chunk);
		}
		return getCapacity();
	}

	@Override
	public boolean isEmptyValue(final int index) {
		return readInLimits(index, getCapacity()) == this.emptyValue;
	}

	@Override
	public Runnable destroy() {
		return this.chunks::clear;
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	protected ALongArray spawnEmpty() {
		return new ChunkedLongArray(this.chunkSize, this.emptyValue, this.isTransient);
	}

	@Override
	protected AMemoryStatistic getBaseMemoryStatistic(final LongArrayVersion version,
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("chunks")
				.withAttribute("chunkCount", this.chunks.size())
				.withAttribute("onHeapSize", (long) this.chunks.size() * this.chunkSize * Long.BYTES)
				.withCreatorClasses(getClass())
				.build();
	}
}
