package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Arrays;

/**
 * A growable column of ints stored in chunks of a fixed size; new rows hold the default value. A
 * discarded chunk reads as the default value.
 */
public class ColumnInteger {

	protected final int chunkSize;

	protected final int defaultValue;

	protected final boolean isTransient;

	protected IChunkInteger[] chunks = new IChunkInteger[0];

	protected boolean[] discarded = new boolean[0];

	public ColumnInteger(final int chunkSize, final int defaultValue, final boolean isTransient) {
		this.chunkSize = chunkSize;
		this.defaultValue = defaultValue;
		this.isTransient = isTransient;
	}

	public int getChunkSize() {
		return this.chunkSize;
	}

	public boolean isTransient() {
		return this.isTransient;
	}

	public int getChunkCount() {
		return this.chunks.length;
	}

	/** Number of rows the allocated chunks hold. */
	public int getCapacity() {
		return this.chunks.length * this.chunkSize;
	}

	/** Id of the chunk holding a row. */
	public int chunkId(final int row) {
		return row / this.chunkSize;
	}

	/** Allocates chunks until {@code capacity} rows fit; returns the new capacity. */
	public synchronized int ensureCapacity(final int capacity) {
		final int needed = (capacity + this.chunkSize - 1) / this.chunkSize;
		if (needed > this.chunks.length) {
			final int old = this.chunks.length;
			final IChunkInteger[] newChunks = Arrays.copyOf(this.chunks, needed);
			for (int c = old; c < needed; c++) {
				newChunks[c] = Chunks.allocator(this.isTransient).allocateChunkInteger(this.chunkSize, this.defaultValue);
			}
			this.discarded = Arrays.copyOf(this.discarded, needed);
			this.chunks = newChunks;
		}
		return getCapacity();
	}

	public int readInt(final int row) {
		final int c = row / this.chunkSize;
		return this.discarded[c] ? this.defaultValue : this.chunks[c].readInt(row % this.chunkSize);
	}

	public void writeInt(final int row, final int value) {
		this.chunks[row / this.chunkSize].writeInt(row % this.chunkSize, value);
	}

	/**
	 * Reads the values of {@code numIndexes} rows into {@code values}: the rows outside [0, limit)
	 * read as {@code emptyValue}.
	 */
	public void transferValuesInLimits(final int[] indexes, final int[] values, final int numIndexes,
			final int limit, final int emptyValue) {
		for (int i = 0; i < numIndexes; i++) {
			final int row = indexes[i];
			values[i] = row >= 0 && row < limit ? readInt(row) : emptyValue;
		}
	}

	/** Discards a chunk; returns the action releasing its memory. */
	public Runnable discardChunk(final int chunkId) {
		this.discarded[chunkId] = true;
		return this.chunks[chunkId].destroy();
	}

	/** Same as {@link #discardChunk(int)}. */
	public Runnable destroy(final int chunkId) {
		return discardChunk(chunkId);
	}

	public boolean isChunkDiscarded(final int chunkId) {
		return chunkId < this.discarded.length && this.discarded[chunkId];
	}

	/** Memory statistic of the chunks holding rows [from, to). */
	public AMemoryStatistic getMemoryStatisticWithLimit(final int from, final int to,
			final IInternalMemoryMonitored.IMemoryCollector collector) {
		final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		builder.withCreatorClasses(getClass());
		for (int c = from / this.chunkSize; c < this.chunks.length && c * this.chunkSize < to; c++) {
			if (!this.discarded[c]) {
				builder.withChild(this.chunks[c].getMemoryStatistic(collector));
			}
		}
		return builder.build();
	}
}
