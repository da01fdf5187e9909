/*
 * Stores one float per row in a native segment, at the row index. The int, long and double
 * accessors convert through readFloat or writeFloat, so an override of writeFloat sees every
 * write, including null writes, additions and resets. Nulls are not recorded: they read back as 0.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.ValueLayout;

/** Chunk of {@code float} values in native memory; a null write stores 0. */
public class DirectChunkFloat extends ADirectChunk<Float> implements IChunkFloat {

	public DirectChunkFloat(final int chunkSize, final INativeMemoryAllocator allocator) {
		// 4 is the byte size of each float row.
		super(chunkSize, 4, allocator);
	}

	@Override
	public int getBindingType() {
		return 80;
	}

	@Override
	public Float read(final int row) {
		return readFloat(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public float readFloat(final int row) {
		return this.segment.getAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, row);
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// A value that is not a Number fails the cast.
			writeFloat(row, ((Number) value).floatValue());
		}
	}

	/** Writes null: stores 0. */
	protected void writeNull(final int row) {
		writeFloat(row, 0f);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		this.segment.setAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, row, value);
	}

	@Override
	public void addFloat(final int row, final float addedValue) {
		// A nullable subclass reads a null row as 0, so adding 2.5 stores 2.5 and clears the null
		// flag.
		writeFloat(row, readFloat(row) + addedValue);
	}

	@Override
	public int readInt(final int row) {
		// Truncates toward zero, so 2.9f gives 2; NaN gives 0.
		return (int) readFloat(row);
	}

	@Override
	public void writeInt(final int row, final int value) {
		// Ints above 2^24 may round: 16777217 becomes 16777216.
		writeFloat(row, (float) value);
	}

	@Override
	public long readLong(final int row) {
		return (long) readFloat(row);
	}

	@Override
	public void writeLong(final int row, final long value) {
		writeFloat(row, (float) value);
	}

	@Override
	public double readDouble(final int row) {
		return (double) readFloat(row);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		writeFloat(row, (float) value);
	}

	@Override
	public void reset() {
		for (int row = 0; row < this.capacity; row++) {
			writeFloat(row, 0f);
		}
	}
}
