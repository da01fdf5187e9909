/*
 * Stores one 8-byte double per row in native memory; reads and writes of int, long and float go
 * through the double value. Nulls are not kept: a null write stores 0 and isNull always answers
 * false.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.ValueLayout;

/** Chunk of {@code double} values in native memory; a null write stores 0. */
public class DirectChunkDouble extends ADirectChunk<Double> implements IChunkDouble {

	public DirectChunkDouble(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(chunkSize, 8, allocator);
	}

	@Override
	public int getBindingType() {
		return 96;
	}

	@Override
	public Double read(final int row) {
		return readDouble(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public double readDouble(final int row) {
		// getAtIndex scales the row by the 8-byte size, so row 3 reads bytes 24 to 31; the
		// unaligned layout accepts any address the allocator returns.
		return this.segment.getAtIndex(ValueLayout.JAVA_DOUBLE_UNALIGNED, row);
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// Any Number is accepted through doubleValue; other types fail the cast.
			writeDouble(row, ((Number) value).doubleValue());
		}
	}

	/** Writes null: stores 0. */
	protected void writeNull(final int row) {
		writeDouble(row, 0d);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		this.segment.setAtIndex(ValueLayout.JAVA_DOUBLE_UNALIGNED, row, value);
	}

	@Override
	public void addDouble(final int row, final double addedValue) {
		// On the nullable subclass a null row reads 0, so adding 2.5 stores 2.5 and the row stops
		// being null.
		writeDouble(row, readDouble(row) + addedValue);
	}

	@Override
	public int readInt(final int row) {
		// Narrowing truncates toward zero: 2.9 reads 2, -2.9 reads -2 and NaN reads 0.
		return (int) readDouble(row);
	}

	@Override
	public void writeInt(final int row, final int value) {
		writeDouble(row, (double) value);
	}

	@Override
	public long readLong(final int row) {
		return (long) readDouble(row);
	}

	@Override
	public void writeLong(final int row, final long value) {
		// Longs beyond 2^53 in size may not come back exactly after the trip through double.
		writeDouble(row, (double) value);
	}

	@Override
	public float readFloat(final int row) {
		return (float) readDouble(row);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		writeDouble(row, (double) value);
	}

	@Override
	public void reset() {
		for (int row = 0; row < this.capacity; row++) {
			writeDouble(row, 0d);
		}
	}
}
