/*
 * Stores one byte per row in native memory, 1 for true and 0 for false. Nulls are not kept: a null
 * write stores false and isNull always answers false, so a subclass that tracks nulls overrides
 * writeNull and isNull.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.ValueLayout;

/** Chunk of {@code boolean} values in native memory; a null write stores false. */
public class DirectChunkBoolean extends ADirectChunk<Boolean> implements IChunkBoolean {

	public DirectChunkBoolean(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(chunkSize, 1, allocator);
	}

	@Override
	public int getBindingType() {
		return 0;
	}

	@Override
	public Boolean read(final int row) {
		return readBoolean(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public boolean readBoolean(final int row) {
		// Any non-zero byte reads as true.
		return this.segment.get(ValueLayout.JAVA_BYTE, row) != 0;
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// A value that is not a Boolean fails the cast with ClassCastException.
			writeBoolean(row, (Boolean) value);
		}
	}

	/** Writes null: stores false. */
	protected void writeNull(final int row) {
		writeBoolean(row, false);
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		this.segment.set(ValueLayout.JAVA_BYTE, row, (byte) (value ? 1 : 0));
	}

	@Override
	public void reset() {
		// Writes row by row through writeBoolean, so an override of it is called for each row.
		for (int row = 0; row < this.capacity; row++) {
			writeBoolean(row, false);
		}
	}
}
