/*
 * Adds a BitSet of null rows on top of the boolean chunk: a set bit makes the row read as null,
 * and writing a value clears it.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.util.BitSet;

/** Chunk of {@code boolean} values in native memory that records nulls (all rows start null). */
public class DirectChunkBooleanNullable extends DirectChunkBoolean implements IArrayNullable {

	protected final BitSet nulls;

	public DirectChunkBooleanNullable(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(chunkSize, allocator);
		this.nulls = new BitSet(chunkSize);
		this.nulls.set(0, chunkSize);
	}

	@Override
	public Boolean read(final int row) {
		return this.nulls.get(row) ? null : super.read(row);
	}

	@Override
	public boolean isNull(final int row) {
		return this.nulls.get(row);
	}

	@Override
	protected void writeNull(final int row) {
		// super.writeNull calls writeBoolean, which clears the bit, so the bit must be set after
		// it or the row would not read as null.
		super.writeNull(row);
		this.nulls.set(row);
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		super.writeBoolean(row, value);
		this.nulls.clear(row);
	}

	@Override
	public void reset() {
		// super.reset clears every bit through writeBoolean, so all rows are marked null again
		// afterwards.
		super.reset();
		this.nulls.set(0, capacity());
	}
}
