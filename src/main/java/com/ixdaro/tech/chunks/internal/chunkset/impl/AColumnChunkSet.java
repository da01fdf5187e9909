package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;

import gnu.trove.list.TIntList;

import java.util.Arrays;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.ObjIntConsumer;

/**
 * Columns stored as a sequence of {@link ChunkSet chunk sets} of 2^chunkOrder rows: row r lies in
 * chunk set {@code r >>> chunkOrder}, at row {@code r & chunkMask}.
 */
public abstract class AColumnChunkSet {

	protected int chunkOrder;

	protected int chunkMask;

	@SuppressWarnings("rawtypes")
	protected ChunkSet[] chunks;

	/** Columns with chunks of {@code chunkSize} rows, rounded up to a power of two. */
	protected AColumnChunkSet(final int chunkSize) {
		this.chunkOrder = chunkSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(chunkSize - 1);
		this.chunkMask = (1 << this.chunkOrder) - 1;
		this.chunks = new ChunkSet[0];
	}

	@SuppressWarnings("rawtypes")
	protected AColumnChunkSet(final int chunkOrder, final int chunkMask, final ChunkSet[] chunks) {
		this.chunkOrder = chunkOrder;
		this.chunkMask = chunkMask;
		this.chunks = chunks;
	}

	/** A new chunk set with empty chunks. */
	@SuppressWarnings("rawtypes")
	protected abstract ChunkSet allocateChunkSet();

	/** The factories of the chunks of the columns. */
	protected abstract IChunkFactory<?>[] createChunkFactories();

	/** Action to run when a chunk set is destroyed. */
	protected abstract Runnable onDestroyCallback(int chunkId);

	/** The columns holding off-heap vectors. */
	protected abstract TIntList getOffHeapVectorFields();

	/** Which rows of a chunk set are free. */
	protected abstract IntPredicate freeRowPredicate(int chunkId);

	/** Name of a column (for statistics). */
	protected abstract String getColumnName(int column);

	public int getChunkOrder() {
		return this.chunkOrder;
	}

	public int getChunkSize() {
		return 1 << this.chunkOrder;
	}

	/** Number of rows the allocated chunk sets can hold. */
	public int capacity() {
		return this.chunks.length << this.chunkOrder;
	}

	/** The chunk sets (not a copy). */
	@SuppressWarnings("rawtypes")
	public ChunkSet[] unsafeGetChunks() {
		return this.chunks;
	}

	/** Number of chunk sets. */
	public int getNumChunks() {
		return this.chunks.length;
	}

	/** Number of chunk sets needed to hold {@code nbrRecords} rows. */
	protected int getNumChunks(final int nbrRecords) {
		return (nbrRecords + this.chunkMask) >>> this.chunkOrder;
	}

	/** Allocates chunk sets until {@code capacity} rows fit; returns the new capacity. */
	public int ensureCapacity(final int capacity) {
		final int numChunks = getNumChunks(capacity);
		if (numChunks > this.chunks.length) {
			unsafeSetChunkCount(numChunks);
		}
		return capacity();
	}

	/** Sets the number of chunk sets, allocating the new ones or dropping the last ones. */
	protected void unsafeSetChunkCount(final int numChunks) {
		final int old = this.chunks.length;
		@SuppressWarnings("rawtypes")
		final ChunkSet[] newChunks = Arrays.copyOf(this.chunks, numChunks);
		for (int c = old; c < numChunks; c++) {
			newChunks[c] = allocateChunkSet();
		}
		this.chunks = newChunks;
	}

	/** Destroys the chunk sets beyond the ones holding the first {@code size} rows. */
	public void reduceCapacity(final int size) {
		final int numChunks = getNumChunks(size);
		if (numChunks >= this.chunks.length) {
			return;
		}
		for (int c = numChunks; c < this.chunks.length; c++) {
			if (this.chunks[c] != null && !this.chunks[c].isDead()) {
				ActiveCollector.INSTANCE.register(this.chunks[c].destroy());
			}
		}
		unsafeSetChunkCount(numChunks);
	}

	/** Number of free rows of each chunk set (all its rows for a destroyed one). */
	public int[] getNumFreedRows() {
		final int[] freed = new int[this.chunks.length];
		for (int c = 0; c < this.chunks.length; c++) {
			@SuppressWarnings("rawtypes")
			final ChunkSet chunkSet = this.chunks[c];
			if (chunkSet == null) {
				continue;
			}
			if (chunkSet.isDead()) {
				freed[c] = chunkSet.getPhysicalChunkSize();
				continue;
			}
			final IntPredicate isFree = freeRowPredicate(c);
			for (int row = 0; row < chunkSet.getPhysicalChunkSize(); row++) {
				if (isFree.test(row)) {
					freed[c]++;
				}
			}
		}
		return freed;
	}

	/**
	 * Memory statistic of the live chunk sets accepted by {@code includeChunk}; each chunk set
	 * statistic is passed to {@code enricher} with its index.
	 */
	public AMemoryStatistic computeMemoryStatistics(final ObjIntConsumer<IMemoryStatistic> enricher,
			final IntPredicate includeChunk, final IInternalMemoryMonitored.IMemoryCollector collector) {
		final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		builder.withCreatorClasses(getClass());
		for (int c = 0; c < this.chunks.length; c++) {
			if (this.chunks[c] != null && !this.chunks[c].isDead() && includeChunk.test(c)) {
				final AMemoryStatistic stat = this.chunks[c].getMemoryStatistic(collector);
				enricher.accept(stat, c);
				builder.withChild(stat);
			}
		}
		return builder.build();
	}

	/** Adds the chunk set index to its statistic. */
	protected void enrichChunkStatistic(final IMemoryStatistic statistic, final int index) {
		statistic.getAttributes().put("chunkId", new IntegerStatisticAttribute(index));
	}

	/** Frees a row in every column. */
	public void freeRow(final int row) {
		this.chunks[row >>> this.chunkOrder].freeRow(row & this.chunkMask);
	}

	/**
	 * Releases a chunk set once all its rows are free.
	 *
	 * @return the bytes released when {@code computeBytesSaved}, else 0
	 */
	protected long compressChunk(final int chunkId, final boolean computeBytesSaved) {
		@SuppressWarnings("rawtypes")
		final ChunkSet chunkSet = this.chunks[chunkId];
		if (chunkSet == null || chunkSet.isDead()) {
			return 0L;
		}
		final IntPredicate isFree = freeRowPredicate(chunkId);
		for (int row = 0; row < chunkSet.getPhysicalChunkSize(); row++) {
			if (!isFree.test(row)) {
				return 0L;
			}
		}
		return destroyChunk(chunkId, computeBytesSaved);
	}

	/** Compresses the chunk sets holding the first {@code size} rows; returns the bytes saved. */
	public long compress(final int size, final boolean computeBytesSaved) {
		long saved = 0L;
		for (int c = 0; c < getNumChunks(size) && c < this.chunks.length; c++) {
			saved += compressChunk(c, computeBytesSaved);
		}
		return saved;
	}

	/**
	 * Destroys a chunk set: its memory is released by the {@link ActiveCollector}.
	 *
	 * @return the bytes released when {@code computeBytesSaved}, else 0
	 */
	public long destroyChunk(final int chunkId, final boolean computeBytesSaved) {
		@SuppressWarnings("rawtypes")
		final ChunkSet chunkSet = this.chunks[chunkId];
		final long saved = computeBytesSaved
				? chunkSet.getMemoryStatistic().getRetainedOnHeap() + chunkSet.getMemoryStatistic().getRetainedOffHeap()
				: 0L;
		ActiveCollector.INSTANCE.register(ActiveCollector.merge(chunkSet.destroy(), onDestroyCallback(chunkId)));
		return saved;
	}

	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector collector) {
		final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		builder.withCreatorClasses(getClass());
		for (@SuppressWarnings("rawtypes") final ChunkSet chunkSet : this.chunks) {
			if (chunkSet != null && !chunkSet.isDead()) {
				builder.withChild(chunkSet.getMemoryStatistic(collector));
			}
		}
		return builder.build();
	}

	/** Adds the rows among the candidates whose column holds the value. */
	public void findRowsEqualToInColumn(final int field, final Object value, final IIntIterator candidates,
			final IBitmap out) {
		while (candidates.hasNext()) {
			final int row = candidates.next();
			if (java.util.Objects.equals(this.chunks[row >>> this.chunkOrder].read(row & this.chunkMask, field), value)) {
				out.set(row);
			}
		}
	}

	/** Adds the rows below {@code size} whose column holds the value. */
	public void findRowsEqualToInColumn(final int field, final Object value, final int size, final IBitmap out) {
		for (int c = 0; c < getNumChunks(size); c++) {
			final int base = c << this.chunkOrder;
			this.chunks[c].findRowsEqualTo(field, value, base, Math.min(getChunkSize(), size - base), 0, out);
		}
	}

	/** Adds the rows among the candidates whose column holds one of the values. */
	public void findRowsInSetInColumn(final int field, final Set<Object> values, final IIntIterator candidates,
			final IBitmap out) {
		while (candidates.hasNext()) {
			final int row = candidates.next();
			if (values.contains(this.chunks[row >>> this.chunkOrder].read(row & this.chunkMask, field))) {
				out.set(row);
			}
		}
	}

	/** Adds the rows below {@code size} whose column holds one of the values. */
	public void findRowsInSetInColumn(final int field, final Set<Object> values, final int size, final IBitmap out) {
		for (int c = 0; c < getNumChunks(size); c++) {
			final int base = c << this.chunkOrder;
			this.chunks[c].findRowsInSet(field, values, base, Math.min(getChunkSize(), size - base), 0, out);
		}
	}
}
