/*
 * Wraps a chunk behind a row mapping. Every read and write, typed or not, first maps the row with
 * mapping.get and then delegates to the underlying chunk, so the typed paths of the underlying
 * chunk are kept. Operations on the whole chunk, such as capacity, reset and destroy, go straight
 * to the underlying chunk. AChunk.compress builds one of these around its compact copy.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.ICanCollectVectors;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.IRowMapping;

import java.util.function.IntPredicate;

/**
 * A chunk whose rows are some rows of an underlying chunk: row r is row {@code mapping.get(r)} of
 * the underlying chunk.
 */
public class SparseChunk<T, C extends IChunk<T>> extends AChunk<T> {

	protected final C underlying;

	protected final IRowMapping mapping;

	public SparseChunk(final C underlying, final IRowMapping mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	/** The chunk holding the values. */
	public C getUnderlying() {
		return this.underlying;
	}

	@Override
	public int capacity() {
		// Reports the capacity of the underlying chunk, not the number of mapped rows.
		return this.underlying.capacity();
	}

	@Override
	public int getBindingType() {
		return this.underlying.getBindingType();
	}

	@Override
	public boolean isDead() {
		// Liveness is that of the underlying chunk.
		return this.underlying.isDead();
	}

	@Override
	public T read(final int row) {
		return this.underlying.read(this.mapping.get(row));
	}

	@Override
	public boolean isNull(final int row) {
		return this.underlying.isNull(this.mapping.get(row));
	}

	@Override
	public boolean readBoolean(final int row) {
		return this.underlying.readBoolean(this.mapping.get(row));
	}

	@Override
	public int readInt(final int row) {
		return this.underlying.readInt(this.mapping.get(row));
	}

	@Override
	public long readLong(final int row) {
		return this.underlying.readLong(this.mapping.get(row));
	}

	@Override
	public float readFloat(final int row) {
		return this.underlying.readFloat(this.mapping.get(row));
	}

	@Override
	public double readDouble(final int row) {
		return this.underlying.readDouble(this.mapping.get(row));
	}

	@Override
	public void write(final int row, final Object value) {
		this.underlying.write(this.mapping.get(row), value);
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		this.underlying.writeBoolean(this.mapping.get(row), value);
	}

	@Override
	public void writeInt(final int row, final int value) {
		this.underlying.writeInt(this.mapping.get(row), value);
	}

	@Override
	public void writeLong(final int row, final long value) {
		this.underlying.writeLong(this.mapping.get(row), value);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		this.underlying.writeFloat(this.mapping.get(row), value);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		this.underlying.writeDouble(this.mapping.get(row), value);
	}

	@Override
	public void reset() {
		// Resets every row of the underlying chunk, whether mapped or not.
		this.underlying.reset();
	}

	@Override
	public Runnable destroy() {
		return this.underlying.destroy();
	}

	/** Frees a row of the underlying chunk. */
	public void freeRow(final int row) {
		// A composite chunk frees the row in its own way; any other chunk gets null written at the
		// mapped row.
		if (this.underlying instanceof IChunkComposite composite) {
			composite.freeRow(this.mapping.get(row));
		} else {
			this.underlying.write(this.mapping.get(row), null);
		}
	}

	public boolean canCollectVectors() {
		// Pattern match: false for any underlying chunk that is not an ICanCollectVectors.
		return this.underlying instanceof ICanCollectVectors<?> c && c.canCollectVectors();
	}

	public void collectVectors(final IntPredicate isFree, final IRowMapping rowToVectorRow, final int chunkRowCount) {
		// Fails when the underlying chunk is not an ICanCollectVectors, or when it reports that it
		// cannot collect.
		if (!canCollectVectors()) {
			throw new UnsupportedOperationException("This chunk cannot collect vectors: " + getClass().getName());
		}
		// Composes the two mappings, so the underlying chunk maps each sparse row straight to a
		// vector row. If mapping sends 2 to 7 and rowToVectorRow sends 7 to 40, row 2 maps to 40.
		// Without rowToVectorRow, the sparse mapping alone is passed.
		final IRowMapping composed = rowToVectorRow == null
				? this.mapping
				: row -> rowToVectorRow.get(this.mapping.get(row));
		((ICanCollectVectors<?>) this.underlying).collectVectors(isFree, composed, chunkRowCount);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 32L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
